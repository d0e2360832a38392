package com.example.generichenshin.littlejoys;

import java.util.List;

/**
 * KRC 骑士 mob 的判定（实体类型 id 为 kamenridercraft:&lt;名&gt;，实体类为 &lt;Rider&gt;Entity）。
 * 名单与 {@code MobSkillService.isRiderMobClassName} 共用。
 */
public final class MobChampionsLink {

    private MobChampionsLink() {}

    private static final String KRC_PREFIX = "kamenridercraft:";

    /** KRC 骑士 mob 名（小写）。 */
    public static final List<String> RIDER_MOB_NAMES = List.of(
            "ichigo", "kuuga", "agito", "ryuki", "faiz", "blade", "kabuto", "decade", "zi_o");

    /** 实体类型 id 是否为 KRC 骑士 mob。 */
    public static boolean isKrcMobTypeId(String id) {
        return id != null && id.startsWith(KRC_PREFIX) && RIDER_MOB_NAMES.contains(id.substring(KRC_PREFIX.length()));
    }
}
