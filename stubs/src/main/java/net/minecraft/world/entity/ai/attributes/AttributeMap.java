// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.AttributeMap (an entity's attributes)
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /** Stand-in: built from the attributes and base values the entity type has. */
    public AttributeMap(Map<Holder<Attribute>, Double> baseValues) {
        baseValues.forEach((a, v) -> instances.put(a.value(), new AttributeInstance(a, v)));
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.get(attribute.value()); }
    public Collection<AttributeInstance> getSyncableAttributes() { return instances.values(); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = getInstance(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i.getValue();
    }

    /** Copies the base values of the attributes both maps have (the host keeps the client player in step). */
    public void assignAllValues(AttributeMap other) {
        other.instances.forEach((a, i) -> { AttributeInstance mine = instances.get(a); if (mine != null) mine.setBaseValue(i.getBaseValue()); });
    }
}
