// Stand-in for Minecraft 1.21.1: RegistryFriendlyByteBuf (the buffer payload codecs run on).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
