/*
 * Server-to-client notice naming an entity by its runtime network id together with an animation
 * name. NetworkHandler.handleMobSkillAnimation looks the id up in the client level and swings that
 * entity's main hand.
 */
package com.example.generichenshin.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S→C：骑士 mob 的攻击/技能动画（客户端播放其攻击挥手）。 */
public record MobSkillAnimationPacket(int entityId, String animName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MobSkillAnimationPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "mob_skill_animation"));
    /**
     * The entity id comes from Entity.getId, not a UUID, so it only resolves while the client
     * tracks that entity.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MobSkillAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, MobSkillAnimationPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, MobSkillAnimationPacket::animName, MobSkillAnimationPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
