/*
 * Checks what the mod has left registered once the host has loaded it: two mob effects in the
 * built-in registry, its to-server and to-client payload ids, six key mappings, a HUD layer and a
 * settings screen, and the ability meter attribute on spawned mobs. The HUD layer and screen are
 * found through the "hud" and "config" launcher lines. Payloads and keys are compared as exact
 * sets of bare paths, so one extra or one missing id in the mod's namespace fails the test.
 */
package com.example.generichenshin;

import com.example.generichenshin.compat.KrcCompat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.main.GameHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** What the mod's constructor and its mod-bus listeners leave registered once the host has loaded it. */
class ModLoadingTest extends GameTestBase {

    /**
     * Keeps only ids in the generic_henshin namespace and drops that namespace, so the sets hold
     * bare paths such as "client_state".
     */
    private static Set<String> ours(Map<ResourceLocation, ?> table) {
        return table.keySet().stream().filter(id -> id.getNamespace().equals("generic_henshin"))
                .map(ResourceLocation::getPath).collect(Collectors.toSet());
    }

    /**
     * Runs one spawn line and takes the first printed line that starts with "[spawn]". The regex
     * keeps only the digits after '#', so a line holding "#42" looks up entity 42 in the host's
     * level, and orElseThrow fails the test when nothing spawned.
     */
    private LivingEntity spawn(String line) {
        String spawned = run(line).stream().filter(l -> l.startsWith("[spawn]")).findFirst().orElseThrow();
        return (LivingEntity) host.level().getEntity(Integer.parseInt(spawned.replaceAll(".*#(\\d+).*", "$1")));
    }

    @Test
    void effectsPayloadsKeysHudConfigScreenAndTheRiderMobMeterAreRegistered() {
        for (String effect : List.of("penalty_cooldown", "timestop_cooldown")) {
            assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(ResourceLocation.fromNamespaceAndPath("generic_henshin", effect)), effect);
        }
        assertEquals(Set.of("action_request", "form_switch_request", "mighty_combat"), ours(PayloadRegistrar.TO_SERVER));
        assertEquals(Set.of("player_animation", "stop_player_animation", "mob_skill_animation", "client_state"),
                ours(PayloadRegistrar.TO_CLIENT));
        assertEquals(Set.of("henshin", "save_weapon", "kick_toggle", "next_form", "punch", "kick"),
                GameHost.keyMappings().stream().map(k -> k.getName()).filter(n -> n.startsWith("key.generic_henshin."))
                        .map(n -> n.substring("key.generic_henshin.".length())).collect(Collectors.toSet()));

        List<String> out = run("hud", "config");
        assertPrinted(out, "[hud] layer generic_henshin:henshin_hud");
        assertPrinted(out, "[screen] open Generic Henshin Settings");

        // The meter attribute comes from KrcCompat. A KRC rider mob reads 300 from it, while a
        // vanilla zombie has no instance of it at all, so getAttribute returns null.
        var meter = KrcCompat.getAbilityMeterAttribute();
        assertEquals(300.0, spawn("spawn kamenridercraft:faiz 3 64 0").getAttribute(meter).getValue());
        assertNull(spawn("spawn zombie 5 64 0").getAttribute(meter), "only rider mobs get the meter");
    }
}
