/*
 * Reads which ability KRC last recorded for an entity. A null attachment value or any failure,
 * including KRC being absent, becomes an empty string, and failures are logged at debug level.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;

/**
 * 甲斗相关的 KRC 状态读取。
 */
public final class KrcKabutoCompat {

    private KrcKabutoCompat() {}

    /** KRC 的 USED_ABILITY 附件；无则 ""。 */
    public static String getUsedAbility(LivingEntity entity) {
        try {
            String used = entity.getData(AttachmentTypes.USED_ABILITY.get());
            return used == null ? "" : used;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("KrcKabutoCompat.getUsedAbility failed: {}", t.toString());
            return "";
        }
    }
}
