// Stand-in for Minecraft 1.21.1: literal text contents.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    record LiteralContents(String text) implements PlainTextContents {}
}
