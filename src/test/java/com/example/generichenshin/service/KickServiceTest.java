/*
 * Checks the kick mode toggle and the punch and kick keys. The toggle must change the server value
 * in HenshinConfig and the client's local copy together. The keys go through KrcCompat's ability
 * meter and cooldown: they do nothing while untransformed, refuse with no message while on
 * cooldown or with an empty meter, and otherwise hurt the nearby zombie and spend meter.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GameTestBase;
import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Kick mode and the generic rider punch / kick through KRC's ability, with their quiet refusals. */
class KickServiceTest extends GameTestBase {

    @Test
    void kickToggleTellsThePlayerAndClientAndServerAgree() {
        UUID id = host.player().getUUID();
        assertTrue(HenshinConfig.kickMode(id) && ClientGameEvents.isKickModeLocal(), "starts on");
        assertPrinted(run("press kick_toggle shift", "tick"), "[chat] Kick mode OFF");
        assertFalse(HenshinConfig.kickMode(id) || ClientGameEvents.isKickModeLocal());
        assertPrinted(run("press kick_toggle shift", "tick"), "[chat] Kick mode ON");
        assertTrue(HenshinConfig.kickMode(id) && ClientGameEvents.isKickModeLocal());
    }

    @Test
    void punchAndKickRunKrcsAbilityAndRefuseQuietly() {
        ServerPlayer p = host.player();
        // The belt is worn but no henshin has happened, so both keys must leave the meter at its
        // full 300.
        run("equip feet kamenridercraft:arcle", "press punch", "tick", "press kick", "tick");
        assertEquals(300, KrcCompat.getAbilityMeter(p), "not transformed: nothing");
        assertEquals(0, KrcCompat.getAbilityCooldown(p));

        // 60 ticks let Kuuga's henshin finish; the zombie spawns 1.5 blocks away, within reach.
        run("press henshin", "tick 60", "spawn minecraft:zombie 0 64 1.5");
        assertPrinted(run("press punch", "tick"), "[hurt] zombie -8.0");
        // The punch spends 50 of the 300.
        assertEquals(250, KrcCompat.getAbilityMeter(p));
        assertTrue(KrcCompat.getAbilityCooldown(p) > 0);
        assertEquals("rider_punch", p.getData(AttachmentTypes.USED_ABILITY.get()));

        List<String> out = run("press punch", "tick");
        assertEquals(250, KrcCompat.getAbilityMeter(p), "cooldown running");
        assertFalse(printed(out, "[chat]") || printed(out, "[hurt]"), "the cooldown message is not shown");

        // After 40 ticks the cooldown is 0, and emptying the meter leaves the energy check as the
        // only reason to refuse.
        run("tick 40", "attribute kamenridercraft:ability_meter 0");
        assertEquals(0, KrcCompat.getAbilityCooldown(p));
        out = run("press kick", "tick");
        assertEquals(0, KrcCompat.getAbilityMeter(p));
        assertFalse(printed(out, "[chat]") || printed(out, "[hurt]"), "the energy message is not shown");

        run("attribute kamenridercraft:ability_meter 300");
        // The 8-point punch left the zombie with 12 health, so the 15-point kick leaves 0.0.
        assertPrinted(run("press kick", "tick"), "[hurt] zombie -15.0 (0.0 left) by rider_kick");
        // The kick spends 100: the meter goes from 300 to 200.
        assertEquals(200, KrcCompat.getAbilityMeter(p));
    }
}
