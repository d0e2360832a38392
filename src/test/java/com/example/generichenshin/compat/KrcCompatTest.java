/*
 * Calls KrcCompat directly on the logged-in player and reads KRC's own attachments to check the
 * values it returns. It covers belt serials, the full-armour test for being transformed, and the
 * ability meter, cost and cooldown around triggerAbility. The last test reads the HUD's fill
 * rectangles while that cooldown runs.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GameTestBase;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The KRC bridge's rules the jobs rest on, on the logged-in player. */
class KrcCompatTest extends GameTestBase {

    /**
     * The Zi-O belt id, used both for the worn stack and for a second stack given to the
     * inventory.
     */
    private static final String ZIO = "kamenridercraft:ziku_driver_zi_o";

    @Test
    void beltSerialIsCreatedOnceAndKept() {
        // Equip and give make two separate stacks of one item: the worn belt and the one in
        // inventory slot 0.
        run("equip feet " + ZIO, "give " + ZIO);
        ItemStack belt = host.player().getItemBySlot(EquipmentSlot.FEET);
        String serial = KrcCompat.ensureBeltSerial(belt);
        assertNotNull(serial);
        // Marking the belt used and rewriting form slot 1 with its own value must not change the
        // serial that was already created.
        KrcCompat.markBeltUsed(belt);
        KrcCompat.setFormItem(belt, 1, KrcCompat.getFormItem(belt, 1));
        assertEquals(serial, KrcCompat.ensureBeltSerial(belt));
        // another belt of the same kind gets its own serial
        assertNotEquals(serial, KrcCompat.ensureBeltSerial(host.player().getInventory().getItem(0)));
    }

    @Test
    void transformedNeedsTheRidersFullSet() {
        ServerPlayer player = host.player();
        // Three Zi-O pieces without the legs do not count as transformed. The legs complete the
        // set, and a Kuuga helmet then breaks it again.
        run("equip feet " + ZIO, "equip head kamenridercraft:zi_ohead", "equip chest kamenridercraft:zi_otorso");
        assertFalse(KrcCompat.isTransformed(player));
        run("equip legs kamenridercraft:zi_olegs");
        assertTrue(KrcCompat.isTransformed(player));
        run("equip head kamenridercraft:kuugahead");
        assertFalse(KrcCompat.isTransformed(player), "another rider's piece");
    }

    @Test
    void meterAndCooldownAreKrcsAndTriggerRefuses() {
        ServerPlayer player = host.player();
        // The meter is set to 40 out of a maximum of 300, which is too little for rider_punch. An
        // unknown ability name is refused as well.
        run("attribute kamenridercraft:ability_meter 40");
        assertEquals(40, KrcCompat.getAbilityMeter(player));
        assertEquals(300, KrcCompat.getMaxAbilityMeter(player));
        assertFalse(KrcCompat.triggerAbility(player, "rider_punch"), "meter too low");
        assertFalse(KrcCompat.triggerAbility(player, "no_such_ability"));

        run("attribute kamenridercraft:ability_meter 300");
        // At 300 the punch goes through, takes the meter to 250, and leaves a positive cooldown.
        // KrcCompat reports the same cooldown and tick as KRC's attachments.
        assertTrue(KrcCompat.triggerAbility(player, "rider_punch"));
        assertEquals(250, KrcCompat.getAbilityMeter(player));
        int cooldown = player.getData(AttachmentTypes.ABILITY_COOLDOWN.get());
        assertTrue(cooldown > 0);
        assertEquals(cooldown, KrcCompat.getAbilityCooldown(player));
        assertEquals((int) player.getData(AttachmentTypes.ABILITY_TICK.get()), KrcCompat.getAbilityTick(player));
        assertFalse(KrcCompat.triggerAbility(player, "rider_punch"), "on cooldown");

        // Setting the cooldown to 0 through KrcCompat writes KRC's attachment, and the punch can
        // be triggered again.
        KrcCompat.setAbilityCooldown(player, 0);
        assertEquals(0, (int) player.getData(AttachmentTypes.ABILITY_COOLDOWN.get()));
        assertTrue(KrcCompat.triggerAbility(player, "rider_punch"));
    }

    /** The HUD's punch/kick slots are shaded while KRC's cooldown runs and not after. */
    @Test
    void hudShadesSlotsWhileCooldownRuns() {
        // Puts on the full Kuuga set so the punch and kick slots are drawn, with no shading yet.
        run("equip feet kamenridercraft:arcle", "equip head kamenridercraft:kuugahead",
                "equip chest kamenridercraft:kuugatorso", "equip legs kamenridercraft:kuugalegs", "tick");
        assertFalse(printed(run("hud"), "[draw] fill"));
        // Two ticks after a punch, exactly two fill rectangles are drawn, one over each slot. None
        // remain after another 60 ticks.
        List<String> out = run("press punch", "tick 2", "hud");
        assertEquals(2, out.stream().filter(l -> l.startsWith("[draw] fill")).count(), () -> String.join("\n", out));
        assertFalse(printed(run("tick 60", "hud"), "[draw] fill"));
    }
}
