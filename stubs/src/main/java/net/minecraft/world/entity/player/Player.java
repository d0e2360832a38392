// Stand-in for Minecraft 1.21.1 / NeoForge 21.1: net.minecraft.world.entity.player.Player
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Holds a player's name, inventory and game mode, and posts the NeoForge attack and tick events
 * around the vanilla steps.
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final String name;
    /** Stand-in for the player's game mode (set through {@code ServerPlayer.setGameMode}). */
    protected GameType gameType = GameType.SURVIVAL;

    /** Stand-in constructor: the name stands for the game profile; the UUID is the offline one for it. */
    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Inventory getInventory() { return inventory; }
    @Override public Component getName() { return Component.literal(name); }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }
    public void displayClientMessage(Component message, boolean actionBar) {}

    /** Creative players take no damage. */
    @Override public boolean isInvulnerableTo(DamageSource source) { return isCreative(); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
        onEquipItem(slot, old, stack);
    }

    /** Left-click: {@link AttackEntityEvent} (cancellable), then the vanilla hit for the attack damage. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        // The hit uses the bare attack damage attribute, without Minecraft's cooldown scaling,
        // criticals, enchantments, knockback or sweep.
        target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** One player tick between {@link PlayerTickEvent.Pre} and {@link PlayerTickEvent.Post}. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
