// Stand-in for Minecraft 1.21.1: Resource (a file found in the client's resource packs; only its presence is used).
package net.minecraft.server.packs.resources;

public class Resource {
}
