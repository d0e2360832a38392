/*
 * Plays henshin scenarios as launcher lines and checks the worn armour, the held items, the
 * printed packets and the KrcCompat state, tick by tick. Timed henshins are measured to the exact
 * tick: armour appears and props go back at fixed counts after the key press, and a second press
 * while a henshin runs is ignored. Other tests cover undo and re-wearing from the inventory,
 * refusals with their chat messages, the form wheel and its cooldown, saved form weapons written
 * to the world folder, and the periodic clean-up of KRC effects as settings.json allows. The test
 * that rewrites settings.json writes the original text back and reloads it.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GameTestBase;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Henshin key, undo/redo, form switch, form weapons and KRC effect clean-up, played as launcher lines. */
class HenshinServiceTest extends GameTestBase {

    private static String id(ItemStack stack) {
        // Gives the item's registry key as namespace:path; an empty slot gives minecraft:air,
        // which the armour-slot checks compare against.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private String worn(EquipmentSlot slot) {
        return id(host.player().getItemBySlot(slot));
    }

    /** How many stacks of the item the player has anywhere (inventory, armour, off hand). */
    private int count(String item) {
        Inventory inv = host.player().getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Counts slots, not items, so a stack of 64 counts once; both namespaces are tried, so
            // callers pass only the path.
            if (id(inv.getItem(i)).equals("kamenridercraft:" + item) || id(inv.getItem(i)).equals("minecraft:" + item)) n++;
        }
        return n;
    }

    @Test
    void kabutoBeltHoldsTheZecterArmourAtPointEightSecondsItemBackAtOnePointTwo() {
        // The sword is given first so that it is the held item the belt's prop replaces.
        List<String> out = run("give minecraft:iron_sword", "equip feet kamenridercraft:kabuto_rider_belt",
                "press henshin", "tick");
        assertPrinted(out, "animationName=kabuto_henshin");
        assertEquals("kamenridercraft:kabuto_zecter", id(host.player().getMainHandItem()));
        run("tick 14");
        assertEquals("minecraft:air", worn(EquipmentSlot.HEAD), "15 ticks in");
        run("tick");
        assertEquals("kamenridercraft:kabutohead", worn(EquipmentSlot.HEAD), "16 ticks = 0.8 s");
        // This press and its tick bring the count to 17, so the tick 6 below ends at 23, one tick
        // short of the 24-tick return.
        assertFalse(printed(run("press henshin", "tick"), "undone"), "the key waits for the running henshin");
        run("tick 6");
        assertEquals("kamenridercraft:kabuto_zecter", id(host.player().getMainHandItem()));
        out = run("tick");
        assertEquals("minecraft:iron_sword", id(host.player().getMainHandItem()), "24 ticks = 1.2 s");
        // The stop packet comes in the same tick as the sword's return.
        assertPrinted(out, "StopPlayerAnimationPacket");
        assertEquals(0, count("kabuto_zecter"), "no prop left behind");
        assertTrue(KrcCompat.isTransformed(host.player()));

        // undone: the helmet lands in slot 1; held there, it is worn again with the rest
        run("press henshin", "tick", "select 1", "press henshin", "tick 25");
        assertEquals("kamenridercraft:kabutohead", worn(EquipmentSlot.HEAD));
        assertEquals(0, count("kabuto_zecter"));
    }

    @Test
    void swappingHandsDuringTheHenshinLosesNeitherItem() {
        ServerPlayer p = host.player();
        // Blade's prop goes into the off hand, Decade's into the main hand; the player swaps hands meanwhile
        for (String belt : List.of("blay_buckle", "decadriver")) {
            run("equip feet kamenridercraft:" + belt, "equip mainhand minecraft:iron_sword", "equip offhand minecraft:dirt",
                    "press henshin", "tick");
            ItemStack main = p.getMainHandItem();
            // Swaps the hands directly on the server one tick into the henshin, while the prop is
            // held.
            p.setItemSlot(EquipmentSlot.MAINHAND, p.getOffhandItem());
            p.setItemSlot(EquipmentSlot.OFFHAND, main);
            // After 100 ticks both henshins are over, and each item must be back in the hand it
            // started in.
            run("tick 100");
            assertEquals("minecraft:iron_sword", id(p.getMainHandItem()), belt);
            assertEquals("minecraft:dirt", id(p.getOffhandItem()), belt);
            // Undoes the henshin so the next belt starts from an untransformed player.
            run("press henshin", "tick");
        }
    }

    @Test
    void ryukiLeavesTheOffHandAloneWhenTheDeckIsHeldAndTakesTheAlternativeBuckle() {
        run("equip feet kamenridercraft:v_buckle_ryuki", "equip mainhand kamenridercraft:advent_deck_ryuki",
                "equip offhand minecraft:iron_sword", "press henshin", "tick 70");
        assertEquals("kamenridercraft:ryukihead", worn(EquipmentSlot.HEAD));
        assertEquals("minecraft:iron_sword", id(host.player().getOffhandItem()));
        // Undoes the henshin, then the alternative buckle must start the same Ryuki animation.
        run("press henshin", "tick");
        assertPrinted(run("equip feet kamenridercraft:alternative_v_buckle", "press henshin", "tick"), "animationName=ryuki_henshin");
    }

    @Test
    void leavingDuringTheHenshinGivesTheHeldItemBack() {
        run("give minecraft:iron_sword", "equip feet kamenridercraft:kabuto_rider_belt", "press henshin", "tick 5");
        // Stops the host five ticks in, while the prop is still held.
        host.stop();
        assertEquals("minecraft:iron_sword", id(host.player().getMainHandItem()));
    }

    @Test
    void kuugaHenshinFollowsTheTimingConfigAndARiderWithoutTimingTransformsAtOnce() {
        assertPrinted(run("equip feet kamenridercraft:arcle", "press henshin", "tick"), "animationName=kuuga.henshin");
        // The press tick plus 58 makes 59, so the chest is still empty; the next tick is 60, which
        // is 3.0 s at 20 ticks per second.
        run("tick 58");
        assertEquals("minecraft:air", worn(EquipmentSlot.CHEST));
        run("tick");
        assertEquals("kamenridercraft:kuugatorso", worn(EquipmentSlot.CHEST), "armor_appear_seconds 3.0");
        // Ticks 61 to 84 pass without the stop packet, and it comes on tick 85.
        assertFalse(printed(run("tick 24"), "StopPlayerAnimationPacket"));
        assertPrinted(run("tick"), "StopPlayerAnimationPacket");

        run("press henshin", "tick"); // undo
        // OOO prints no animation packet, and its armour is worn after a single tick.
        List<String> out = run("equip feet kamenridercraft:ooodriver", "press henshin", "tick");
        assertFalse(printed(out, "PlayerAnimationPacket"), "OOO has no timing");
        assertEquals("kamenridercraft:ooohead", worn(EquipmentSlot.HEAD));
    }

    @Test
    void pressingAgainUndoesThenWearsTheSameArmourFromTheInventoryOrSaysWhatIsMissing() {
        run("equip feet kamenridercraft:ooodriver", "press henshin", "tick");
        assertPrinted(run("press henshin", "tick"), "[chat] Henshin undone.");
        assertEquals("minecraft:air", worn(EquipmentSlot.LEGS));
        assertEquals(1, count("ooolegs"));

        run("press henshin", "tick");
        assertEquals("kamenridercraft:ooolegs", worn(EquipmentSlot.LEGS));
        assertEquals(1, count("ooolegs"), "worn from the inventory, not summoned again");
        assertTrue(KrcCompat.isTransformed(host.player()));

        run("press henshin", "tick", "select 1", "equip mainhand empty"); // the torso is lost
        // Re-wearing is all or nothing: with the torso gone nothing is put on, and the head stays
        // in the inventory.
        List<String> out = run("press henshin", "tick");
        assertPrinted(out, "Missing armour piece");
        assertEquals("minecraft:air", worn(EquipmentSlot.HEAD), "nothing put on");
        assertEquals(1, count("ooohead"));
    }

    @Test
    void fullInventoryRefusesTheFirstHenshinWithoutUsingUpTheBelt() {
        // An iron sword in the head slot gives the henshin something it must move to the
        // inventory.
        run("equip head minecraft:iron_sword");
        // 36 stacks of 64 dirt fill the 36 main inventory slots.
        for (int i = 0; i < 36; i++) run("give minecraft:dirt 64");
        assertPrinted(run("equip feet kamenridercraft:ooodriver", "press henshin", "tick"), "Your inventory is full.");
        assertEquals("minecraft:iron_sword", worn(EquipmentSlot.HEAD));
        // The refusal leaves the belt unused, so a later press can still summon the armour.
        assertFalse(KrcCompat.isBeltUsed(host.player().getItemBySlot(EquipmentSlot.FEET)));

        // Emptying the selected slot 0 frees the one slot that the old head item needs.
        run("select 0", "equip mainhand empty", "press henshin", "tick");
        assertEquals("kamenridercraft:ooohead", worn(EquipmentSlot.HEAD), "summoned once there is room");
        assertEquals(1, count("iron_sword"), "the old helmet went into the inventory");
    }

    @Test
    void withoutABeltTheKeysSaySo() {
        assertPrinted(run("press henshin", "tick"), "[chat] You are not wearing a Kamen Rider belt.");
        assertPrinted(run("press save_weapon", "tick"), "[chat] You are not wearing a Kamen Rider belt.");
        assertPrinted(run("/generic_henshin next"), "You are not wearing a Kamen Rider belt.");
    }

    @Test
    void wheelPicksAFormNextMovesOnAndASecondSwitchInsideTheCooldownIsRefused() {
        // Using each form item once makes it the belt's form and adds it to the remembered list,
        // so pegasus, used last, is the current form.
        run("equip feet kamenridercraft:arcle", "give kamenridercraft:kuuga_dragon", "give kamenridercraft:kuuga_pegasus",
                "select 0", "use", "tick", "select 1", "use", "tick");
        assertTrue(HenshinConfig.rememberedForms(host.player().getUUID())
                .containsAll(List.of("kamenridercraft:kuuga_dragon", "kamenridercraft:kuuga_pegasus")), "used forms are remembered");

        // the wheel starts at the current form (pegasus): one step up is dragon
        List<String> out = run("hold next_form", "hold ctrl", "tick", "scroll 1", "tick", "release next_form", "tick");
        assertPrinted(out, "FormSwitchRequestPacket[formId=kamenridercraft:kuuga_dragon]");
        assertPrinted(out, "[actionbar] Form: kamenridercraft:kuuga_dragon");
        ItemStack belt = host.player().getItemBySlot(EquipmentSlot.FEET);
        assertEquals("kamenridercraft:kuuga_dragon", KrcCompat.getFormItemId(belt, 1));

        // The next command straight after the wheel switch falls inside the cooldown and leaves
        // the form unchanged.
        assertPrinted(run("/generic_henshin next"), "Form switch is cooling down.");
        assertEquals("kamenridercraft:kuuga_dragon", KrcCompat.getFormItemId(belt, 1));
        // After 40 ticks the cooldown is over, and next moves from dragon to pegasus.
        out = run("tick 40", "/generic_henshin next");
        assertPrinted(out, "Form: kamenridercraft:kuuga_pegasus");
        assertPrinted(out, "currentFormId=kamenridercraft:kuuga_pegasus]");
        // the base form's item puts it back on the belt: that is the form now
        run("give kamenridercraft:kuuga_mighty", "select 2", "use");
        assertPrinted(run("tick"), "currentFormId=kamenridercraft:kuuga_mighty]");

        host.player().tickCount = 0; // a respawned player's entity counts its ticks from zero
        // With tickCount reset below the time of the last switch, the cooldown must still count as
        // over after 40 ticks, and next moves from mighty to dragon.
        assertPrinted(run("tick 40", "/generic_henshin next"), "Form: kamenridercraft:kuuga_dragon");
    }

    @Test
    void savedWeaponComesBackForItsFormOnlyAndAMappedFormGetsItsWeapon() throws Exception {
        // 25 ticks let the henshin finish before the held sword is saved.
        run("equip feet kamenridercraft:alter_ring", "give minecraft:iron_sword", "press henshin", "tick 25");
        assertPrinted(run("press save_weapon", "tick"), "[chat] Saved");
        run("press henshin", "tick");
        // Undoing the henshin takes the saved sword away, and the next henshin hands it out again.
        assertEquals(0, count("iron_sword"), "taken back with the henshin");
        run("press henshin", "tick 25");
        assertEquals(1, count("iron_sword"));

        // Flame form put on the belt by KRC; its henshin hands out the mapped flame_saber instead
        run("give kamenridercraft:agito_flame", "select 1", "use", "tick", "press henshin", "tick", "press henshin", "tick 25");
        assertEquals(0, count("iron_sword"));
        assertEquals(1, count("flame_saber"));
        run("/generic_henshin next", "tick 25"); // back to Ground form
        assertEquals(1, count("iron_sword"));
        assertEquals(0, count("flame_saber"));

        // With slot 2 selected, the save key refuses and asks for weapons in hand.
        assertPrinted(run("select 2", "press save_weapon", "tick"), "Hold the weapons to save in your hands.");
        assertPrinted(run("press henshin", "tick", "press save_weapon", "tick"), "You are not transformed.");

        // Stopping the host writes the per-world files that are read below.
        host.stop();
        Path world = gameDir.resolve("saves/world/generic_henshin");
        // Saved weapons are stored under a key ending in '|' followed by the form id, here the
        // Ground form.
        assertTrue(Files.readString(world.resolve("form_weapons.json")).contains("|kamenridercraft:agito_ground\""));
        assertTrue(Files.readString(world.resolve("remembered_forms.json")).contains("kamenridercraft:agito_flame"));
    }

    @Test
    void krcFormLockIsClearedOnTheIntervalAndFlyingBecomesGlidePerSettings() throws Exception {
        ServerPlayer player = host.player();
        // Form lock and form timeout last 30 s, and flying lasts 10 s at amplifier 1; the single
        // tick runs the replacement.
        run("effect kamenridercraft:form_lock 30", "effect kamenridercraft:form_timeout 30", "effect kamenridercraft:flying 10 1", "tick");
        assertNull(player.getEffect(EffectCore.FLYING));
        assertEquals(1, player.getEffect(EffectCore.GLIDE).getAmplifier());
        // 10 s is 200 ticks, and one tick has already run, so the expected duration is 199 with a
        // tolerance of 1.
        assertEquals(199, player.getEffect(EffectCore.GLIDE).getDuration(), 1);
        assertNotNull(player.getEffect(EffectCore.FORM_LOCK), "before the 20-tick interval");
        // The earlier tick plus 19 completes the 20-tick interval, at which lock and timeout are
        // removed.
        run("tick 19");
        assertNull(player.getEffect(EffectCore.FORM_LOCK));
        assertNull(player.getEffect(EffectCore.FORM_TIMEOUT));

        Path settings = gameDir.resolve("config/generic_henshin/settings.json");
        // Keeps the file's text so it can be written back at the end.
        String original = Files.readString(settings);
        Files.writeString(settings, original.replace("\"removeFormLock\": true", "\"removeFormLock\": false")
                .replace("\"replaceFlyWithGlide\": true", "\"replaceFlyWithGlide\": false"));
        HenshinConfig.loadSettings();
        // 40 ticks cover two clean-up intervals, and with both switches off neither effect is
        // touched.
        run("effect kamenridercraft:form_lock 30", "effect kamenridercraft:flying 10", "tick 40");
        assertNotNull(player.getEffect(EffectCore.FORM_LOCK));
        assertNotNull(player.getEffect(EffectCore.FLYING));
        // Writes the original file back and reloads it so later tests in this JVM see the
        // defaults.
        Files.writeString(settings, original);
        HenshinConfig.loadSettings();
    }
}
