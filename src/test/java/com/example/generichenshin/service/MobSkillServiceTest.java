/*
 * Checks rider mobs using the punch and kick skills against the player, and their melee hits
 * sending an animation packet with a limit on how often. Settings are changed through
 * PenaltyServiceTest.setting, which records the first value of each key in changed. The AfterEach
 * method writes those values back, so later tests in this JVM get them again.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GameTestBase;
import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Rider mobs punching and kicking on their own (MobSkillService) and their melee hits animating (MobCombatAnimationService). */
class MobSkillServiceTest extends GameTestBase {
    /**
     * The value each settings key had before the current test first changed it.
     */
    private final Map<String, JsonElement> changed = new HashMap<>();

    private void setting(String key, Object value) throws IOException {
        PenaltyServiceTest.setting(gameDir, changed, key, value);
    }

    @AfterEach
    void restoreSettings() throws IOException {
        // Restoring also goes through setting, whose putIfAbsent leaves the recorded originals as
        // they are.
        for (Map.Entry<String, JsonElement> e : changed.entrySet()) setting(e.getKey(), e.getValue());
    }

    /** Spawns a mob and returns its entity id. */
    private int spawn(String type, int x, int z) {
        // The spawn line carries the entity id after '#'.
        String line = run("spawn " + type + " " + x + " 64 " + z).stream().filter(l -> l.startsWith("[spawn]")).findFirst().orElseThrow();
        return Integer.parseInt(line.replaceAll(".*#(\\d+).*", "$1"));
    }

    @Test
    void riderMobPunchesThenKicksALowTargetAfterItsCooldowns() throws IOException {
        setting("mobSkillInternalCooldownTicks", 100);
        int faiz = spawn("kamenridercraft:faiz", 3, 0);
        int zombie = spawn("minecraft:zombie", 0, 3);
        // Both mobs target the player, so a skill packet naming the zombie would show that a
        // non-rider mob used a skill.
        run("target " + faiz + " player", "target " + zombie + " player");
        List<String> out = run("tick 40");
        assertPrinted(out, "MobSkillAnimationPacket[entityId=" + faiz + ", animName=rider_punch]");
        assertPrinted(out, "[hurt] Dev -8.0");
        assertFalse(printed(out, "entityId=" + zombie));

        // at 5 health a kick, but only once the internal cooldown (100 ticks from the punch at tick 15) is over
        run("hurt 7");
        // The 40 ticks plus these 60 reach tick 100, which is before 115, the end of the internal
        // cooldown; the 20 ticks that follow reach 120, and the kick fires.
        assertFalse(printed(run("tick 60"), "animName=rider_"));
        assertPrinted(run("tick 20"), "animName=rider_kick]");

        // with the kick cooling down a punch again, but not before the punch's own cooldown (300 ticks from tick 15)
        host.player().setHealth(20);
        assertFalse(printed(run("tick 60"), "animName=rider_"));
        host.level().getEntity(faiz).setPos(3, 64, 0); // back in reach (the kick's leap carried it past the player)
        // Punch cooldown ends at 315: 120 plus 60 is 180, plus 110 is 290, still too early, and
        // the next 40 ticks reach 330.
        assertFalse(printed(run("tick 110"), "animName=rider_"));
        assertPrinted(run("tick 40"), "animName=rider_punch]");
    }

    @Test
    void theLeapLandsWithoutFallDamage() throws IOException {
        setting("mobSkillKickThreshold", 1.0);
        setting("mobSkillKickJumpOverride", 2.0);
        int id = spawn("kamenridercraft:faiz", 3, 0);
        LivingEntity faiz = (LivingEntity) host.level().getEntity(id);
        run("target " + id + " player");
        double top = 0;
        for (int i = 0; i < 100; i++) {
            run("tick");
            top = Math.max(top, faiz.getY());
        }
        // The highest point must be more than 4 blocks above the spawn height of 64.
        assertTrue(top > 68, "a leap high enough for fall damage: " + top);
        assertTrue(faiz.onGround());
        // Full health of 20 after landing shows that the leap did no fall damage.
        assertEquals(20, faiz.getHealth());
    }

    @Test
    void onlyRiderMobsUseSkillsAndOnlyWhenSwitchedOn() throws IOException {
        for (String name : MobChampionsLink.RIDER_MOB_NAMES) {
            assertTrue(MobChampionsLink.isKrcMobTypeId("kamenridercraft:" + name));
        }
        // Class names are checked by their text alone: FaizEntity and ZiOEntity pass, while
        // Zombie, ZombieEntity and a bare Faiz do not.
        assertTrue(MobSkillService.isRiderMobClassName("FaizEntity"));
        assertTrue(MobSkillService.isRiderMobClassName("ZiOEntity"));
        assertFalse(MobSkillService.isRiderMobClassName("Zombie"));
        assertFalse(MobSkillService.isRiderMobClassName("ZombieEntity"));
        assertFalse(MobSkillService.isRiderMobClassName("Faiz"));
        assertFalse(MobChampionsLink.isKrcMobTypeId("minecraft:zombie"));
        assertFalse(MobChampionsLink.isKrcMobTypeId("kamenridercraft:zombie"));

        // With skills switched off, the targeting rider mob does nothing in 40 ticks, the same
        // span in which the first test's punch came.
        setting("mobSkillsEnabled", false);
        run("target " + spawn("kamenridercraft:faiz", 3, 0) + " player");
        assertFalse(printed(run("tick 40"), "animName=rider_"));
    }

    @Test
    void riderMobMeleeHitsAnimateAtMostEvery12Ticks() {
        int faiz = spawn("kamenridercraft:faiz", 3, 0);
        int zombie = spawn("minecraft:zombie", 0, 3);
        assertFalse(printed(run("hurt 3 " + zombie), "mob_skill_animation"));
        List<String> out = run("hurt 3 " + faiz);
        assertPrinted(out, "MobSkillAnimationPacket[entityId=" + faiz + ", animName=kuuga_attack");
        assertPrinted(out, "[particle] minecraft:explosion 0.00 65.00 0.00");
        // 11 ticks plus the hit is under 12 ticks, so no packet; one more tick reaches 12, and the
        // hit animates again.
        assertFalse(printed(run("tick 11", "hurt 3 " + faiz), "mob_skill_animation"));
        assertPrinted(run("tick", "hurt 3 " + faiz), "mob_skill_animation");
    }
}
