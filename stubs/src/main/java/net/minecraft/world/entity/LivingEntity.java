// Stand-in for Minecraft 1.21.1 / NeoForge 21.1: net.minecraft.world.entity.LivingEntity
// (health and hurt with NeoForge's damage events, equipment slots, effects that tick down, attributes)
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.main.Out;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        Map<Holder<Attribute>, Double> defaults = new LinkedHashMap<>();
        defaults.put(Attributes.MAX_HEALTH, 20.0);
        defaults.put(Attributes.ATTACK_DAMAGE, 1.0);
        defaults.putAll(type.attributes);
        attributes = new AttributeMap(defaults);
        health = getMaxHealth();
    }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    // ---- health and damage ----
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }

    /** Incoming event (cancellable, amount may change), Pre, health down, Post, and the death event at 0. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // No armour, enchantment or absorption reduction and no hurt cooldown are applied here, so
        // every hit lands in full; the game reduces the amount by these and ignores a weaker hit
        // that comes soon after another.
        if (isInvulnerableTo(source) || isRemoved() || dead || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        float damage = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, incoming.getAmount())).getNewDamage();
        if (damage > 0) {
            setHealth(health - damage);
            Out.line("hurt", String.format(Locale.ROOT, "%s -%.1f (%.1f left) by %s", getName().getString(), damage, health, source.getMsgId()));
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, damage));
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // The safe distance is fixed at 3 blocks here, so a 5.5-block fall at multiplier 1 deals
        // ceil(2.5) = 3; the game reads the safe fall distance and fall damage multiplier
        // attributes and lowers the amount for Jump Boost.
        int damage = (int) Math.ceil((fallDistance - 3.0F) * multiplier);
        return damage > 0 && hurt(source, damage);
    }

    /** Posts the (cancellable) death event; then the entity is dead, and gone from the level unless a player. */
    public void die(DamageSource source) {
        // A non-player is discarded at once here and drops nothing; the game drops its loot and
        // removes it only after the death animation.
        if (dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (!(this instanceof Player)) discard();
    }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /** Added when new, stronger, or as strong and longer than the one on. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance old = activeEffects.get(instance.getEffect().value());
        if (old != null && (instance.getAmplifier() < old.getAmplifier()
                || instance.getAmplifier() == old.getAmplifier() && instance.getDuration() <= old.getDuration())) return false;
        // The new instance replaces the old one outright here, and no effect events are posted;
        // the game merges it into the existing instance and keeps a weaker but longer one hidden,
        // to resume when the stronger one ends.
        activeEffects.put(instance.getEffect().value(), instance);
        if (!level().isClientSide()) {
            int t = instance.getDuration();
            Out.line("effect+", effectId(instance) + " " + (t % 20 == 0 ? String.valueOf(t / 20) : String.valueOf(t / 20.0)) + "s amp " + instance.getAmplifier());
        }
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect.value());
        if (old != null && !level().isClientSide()) Out.line("effect-", effectId(old));
        return old != null;
    }

    public boolean removeAllEffects() {
        boolean any = false;
        for (MobEffectInstance e : new ArrayList<>(activeEffects.values())) any |= removeEffect(e.getEffect());
        return any;
    }

    private static String effectId(MobEffectInstance instance) {
        return String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value()));
    }

    @Override
    public void tick() {
        super.tick();
        for (MobEffectInstance e : new ArrayList<>(activeEffects.values())) {
            if (!e.tick(this) && activeEffects.get(e.getEffect().value()) == e) removeEffect(e.getEffect());
        }
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        equipment.put(slot, stack);
        onEquipItem(slot, old, stack);
    }

    /** Posts {@link LivingEquipmentChangeEvent} when the slot's stack really changed; as in the game, on the server only. */
    public void onEquipItem(EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {
        if (!level().isClientSide() && !ItemStack.matches(oldItem, newItem)) NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, oldItem, newItem));
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotOf(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slotOf(hand), stack); }

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /**
     * Only logs here; the game starts the arm swing and sends it to watching clients.
     */
    public void swing(InteractionHand hand) { Out.line("anim", getName().getString() + " swing " + hand.name().toLowerCase(Locale.ROOT)); }
}
