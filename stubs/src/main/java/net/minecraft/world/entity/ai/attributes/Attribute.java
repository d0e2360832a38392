// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.Attribute
package net.minecraft.world.entity.ai.attributes;

/**
 * Drops the description id and default value, which Minecraft keeps.
 */
public class Attribute {
    protected Attribute(String descriptionId, double defaultValue) {}

    public double sanitizeValue(double value) { return value; }
}
