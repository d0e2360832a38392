// Stand-in for Minecraft 1.21.1 / NeoForge 21.1: net.minecraft.world.entity.Entity
// (position and motion; each tick: move, gravity 0.08 and drag 0.98 onto a flat floor at y=64; fall distance)
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Keeps an entity's position, motion and fall distance, and each tick moves it onto a flat floor
 * at y 64, because this stub has no blocks, unlike Minecraft, where entities collide with the
 * level's blocks.
 */
public abstract class Entity extends AttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double FLOOR_Y = 64;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final Level level;
    private double x, y = FLOOR_Y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean onGround = true, removed;
    public int tickCount;
    public float fallDistance;
    public boolean hurtMarked;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }

    /**
     * Gives the type's registry path as literal text, where Minecraft gives the custom name or the
     * type's translated name.
     */
    public Component getName() { return Component.literal(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath()); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    /** An entity at the floor's height stands on it. */
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; onGround = y <= FLOOR_Y; }
    public void moveTo(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public double getEyeY() { return y + getBbHeight() * 0.85; }
    public float distanceTo(Entity other) { return (float) position().distanceTo(other.position()); }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public boolean onGround() { return onGround; }
    public void resetFallDistance() { fallDistance = 0; }
    /**
     * Never in water in this stub, unlike Minecraft, which checks the fluid around the entity.
     */
    public boolean isInWater() { return false; }
    public Entity getVehicle() { return null; }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }

    public boolean isInvulnerableTo(DamageSource source) { return false; }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }

    public void tick() {
        tickCount++;
        Vec3 m = deltaMovement;
        double ny = y + m.y;
        boolean landed = ny <= FLOOR_Y;
        if (landed) ny = FLOOR_Y;
        else if (m.y < 0) fallDistance -= (float) m.y;
        setPos(x + m.x, ny, z + m.z);
        double f = landed ? 0.546 : 0.91;
        deltaMovement = new Vec3(m.x * f, ((landed ? 0 : m.y) - 0.08) * 0.98, m.z * f);
        if (landed && fallDistance > 0) {
            causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        }
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        addAdditionalSaveData(tag);
        return tag;
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
}
