/*
 * Drives rider kicks through launcher lines and checks the printed animation, sound, explosion,
 * hurt and particle lines, the player's position and health, and the KRC ability meter. Each test
 * first transforms, then presses kick and advances the game in steps of ticks, checking what each
 * step printed. For the kicks this mod plays, the meter drops to 150 on the press and ends at 250.
 * The Kabuto form taken through Decade instead leaves the meter at 150 and plays no animation.
 */
package com.example.generichenshin;

import com.example.generichenshin.compat.KrcCompat;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Zi-O and Decade-family rider kicks, pressed in kick mode and run tick by tick. */
class RiderKickTest extends GameTestBase {

    /**
     * Equips the belt, presses henshin and waits 200 ticks so the transformation is over before
     * any kick is pressed; returns the server-side player.
     */
    private ServerPlayer transform(String belt) {
        run("equip feet kamenridercraft:" + belt, "press henshin", "tick 200");
        return host.player();
    }

    @Test
    void zioKickPrepsJumpsDashesHitsLandsAndRefunds() {
        ServerPlayer p = transform("ziku_driver_zi_o");
        // The zombie stands 43 blocks ahead on z, which is where the explosion line reports 0.00
        // 64.00 43.00.
        run("spawn minecraft:zombie 0 64 43");
        assertPrinted(run("press kick", "tick"), "[anim] Dev play generic_henshin:zio_rider_kick");
        assertEquals(150, KrcCompat.getAbilityMeter(p));
        // After 1 + 34 = 35 ticks a second press has not taken more from the meter, and the player
        // is still at z 0 while preparing.
        run("press kick", "tick 34");
        assertEquals(150, KrcCompat.getAbilityMeter(p), "pressing again during the kick starts nothing");
        assertEquals(0, p.getZ(), 1e-9, "held in place while preparing");
        // Ten more ticks (45 since the press) put the player above y 70 and past z 5.
        run("tick 10");
        assertTrue(p.getY() > 70 && p.getZ() > 5, "jumped forward");

        // The next 45 ticks cover the hit for 12.4 of the zombie's 20 health, the landing back at
        // y 64, and the over animation playing and stopping. Health stays 20, and the meter rises
        // from 150 back to 250.
        List<String> out = run("tick 45");
        assertPrinted(out, "[explosion] 0.00 64.00 43.00 0.0");
        assertPrinted(out, "[hurt] zombie -12.4 (7.6 left) by rider_kick");
        assertPrinted(out, "[anim] Dev play generic_henshin:zio_rider_kick_over");
        assertPrinted(out, "[anim] Dev stop generic_henshin:zio_rider_kick_over");
        assertEquals(64, p.getY(), 1e-9);
        assertEquals(20, p.getHealth(), "the hit used up the fall");
        assertEquals(250, KrcCompat.getAbilityMeter(p), "refund");
    }

    @Test
    void faizKickLeavesTheSymbolOnWhatItHits() {
        ServerPlayer p = transform("faiz_driver");
        // A zombie 17 blocks ahead is hit within 46 ticks of the press. The symbol's dust then
        // shows at z 18.50.
        run("spawn minecraft:zombie 0 64 17");
        List<String> out = run("press kick", "tick 6");
        assertPrinted(out, "[anim] Dev play generic_henshin:faiz_crimson_smash");
        assertPrinted(out, "[sound] generic_henshin:exceed_charge");
        // A 9-point hit leaves 11 of the zombie's 20 health, and no explosion line is printed.
        out = run("tick 40");
        assertPrinted(out, "[hurt] zombie -9.0 (11.0 left) by rider_kick");
        assertFalse(printed(out, "[explosion]"), "Faiz's kick makes no explosion");
        assertPrinted(out, "[particle] minecraft:dust -1.00 64.98 18.50");
        out = run("tick 10");
        assertPrinted(out, "[anim] Dev stop generic_henshin:faiz_crimson_smash");
        assertEquals(250, KrcCompat.getAbilityMeter(p));
        // The dust is still printed in the 10 ticks after the animation stops, and none is printed
        // in the 20 ticks after those.
        assertTrue(printed(run("tick 10"), "minecraft:dust"), "the symbol outlasts the kick");
        assertFalse(printed(run("tick 20"), "minecraft:dust"));
    }

    @Test
    void decadeKickEndsOnLandingAndItsKabutoFormUsesTheGenericKick() {
        ServerPlayer p = transform("decadriver");
        // With no target, the player is still above y 70 after 60 ticks. The stop line only comes
        // in the next 20 ticks, once the player is back at y 64.
        List<String> out = run("press kick", "tick 60");
        assertPrinted(out, "[anim] Dev play generic_henshin:decadeziofinal");
        assertPrinted(out, "[sound] generic_henshin:final_attackride_decade");
        assertTrue(p.getY() > 70);
        out = run("tick 20");
        assertPrinted(out, "[anim] Dev stop generic_henshin:decadeziofinal");
        assertEquals(64, p.getY(), 1e-9);
        assertEquals(250, KrcCompat.getAbilityMeter(p));

        // Waits 100 ticks and then uses the Kabuto card to change Decade's form. The next kick
        // prints only the Kabuto sound, no animation line, and takes the meter from 250 to 150.
        run("tick 100", "give kamenridercraft:kamen_ride_kabuto", "use", "tick");
        out = run("press kick", "tick");
        assertPrinted(out, "[sound] generic_henshin:kabuto_rider_kick");
        assertFalse(printed(out, "[anim]"));
        assertEquals(150, KrcCompat.getAbilityMeter(p), "KRC's rider_kick");
    }
}
