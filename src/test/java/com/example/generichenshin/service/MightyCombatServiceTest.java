/*
 * Checks Kuuga's unarmed combo while the full armour is worn. It covers the animation played for
 * each attack or use, the cooldown between stages, the combo starting again after a pause, the
 * jump attack in the air, and a held sword skipping the combo entirely. Each check compares the
 * list of played animation names taken from the printed output.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GameTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MightyCombatServiceTest extends GameTestBase {
    /**
     * Prefix of the client's animation lines; anims strips it so that results read as bare
     * animation names.
     */
    private static final String PLAY = "[anim] Dev play generic_henshin:";

    private static List<String> anims(List<String> out) {
        return out.stream().filter(l -> l.startsWith(PLAY)).map(l -> l.substring(PLAY.length())).toList();
    }

    @Test
    void combosStepThroughTheirStagesWithCooldownsAndASwordHitsAsVanilla() {
        run("equip head kamenridercraft:kuugahead", "equip chest kamenridercraft:kuugatorso",
                "equip legs kamenridercraft:kuugalegs", "equip feet kamenridercraft:arcle",
                "attribute minecraft:generic.attack_damage 0.5");
        // The zombie's entity id is read from the spawn line and placed into the attack command.
        String attack = "attack " + run("spawn minecraft:zombie 0 64 1").stream()
                .filter(l -> l.startsWith("[spawn]")).findFirst().orElseThrow().replaceAll(".*#(\\d+).*", "$1");

        List<String> first = run(attack, "tick 5");
        assertEquals(List.of("kuuga_attack1"), anims(first));
        assertPrinted(first, "[hurt] zombie -0.5");
        assertEquals(List.of(), anims(run(attack)), "8-tick cooldown");
        assertEquals(List.of("kuuga_attack2", "kuuga_attack3", "kuuga_attack7"),
                anims(run("tick 3", attack, "tick 8", attack, "tick 8", attack, "tick 8")));

        List<String> heavy = run("use", "tick 15", "use", "tick 8", "use", "tick 8", "use", "tick 8");
        assertEquals(List.of("kuuga_attack4", "kuuga_attack8", "kuuga_attack6", "kuuga_attack9"), anims(heavy));
        assertPrinted(heavy, "[effect+] minecraft:slowness");
        assertPrinted(heavy, "[use] stopped on the client");

        // a pause over 3 seconds starts the combo again; a hit in the air is the jump attack
        assertEquals(List.of("kuuga_attack1", "kuuga_attack1"), anims(run(attack, "tick 61", attack)));
        // Teleporting to y 70 puts the player in the air when attacking.
        assertEquals(List.of("kuuga_attack5"), anims(run("tick 8", "tp 0 70 0", attack, "tick 20")));

        host.player().tickCount = 0; // a respawned player's entity counts its ticks from zero
        assertEquals(List.of("kuuga_attack1"), anims(run("tick 61", attack)), "no cooldown left over");

        // With a sword in hand, attack and use play no combo animation, yet the hit still lands.
        List<String> sword = run("tick 8", "give minecraft:iron_sword", attack, "use");
        assertEquals(List.of(), anims(sword));
        assertPrinted(sword, "[hurt] zombie");
        assertFalse(printed(sword, "mighty_combat"));
    }
}
