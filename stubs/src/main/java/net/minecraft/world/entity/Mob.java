// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.Mob (target; an owner saved as OwnerUUID)
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    /** Stand-in: the owning player of a summoned mob, if any (the host may set it). */
    public UUID ownerUUID;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }

    /** Turns to face the entity (at once: the turn limits are not applied). */
    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = entity.getX() - getX(), dz = entity.getZ() - getZ(), dy = entity.getEyeY() - getEyeY();
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("OwnerUUID", ownerUUID);
    }
}
