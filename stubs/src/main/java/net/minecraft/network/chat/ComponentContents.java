// Stand-in for Minecraft 1.21.1: what a chat component holds (literal text, a translation key, ...).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Stand-in: the contents as plain text (translations resolved through Language). */
    String text();
}
