// Stand-in for NeoForge 21.1: net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent (mod bus)
package net.neoforged.neoforge.event.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;

/** Adds attributes to entity types; entities created afterwards have them. */
public class EntityAttributeModificationEvent extends Event {
    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute, double value) { type.attributes.put(attribute, value); }
}
