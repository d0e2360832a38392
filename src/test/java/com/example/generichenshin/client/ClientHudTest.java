/*
 * Reads the HUD's draw lines to check when the punch and kick slot images and the form-switch
 * preview are drawn. Right after start, kick mode is on but the player is not transformed, so
 * nothing is drawn. The full Kuuga set brings the two slot images. Holding ctrl with next_form
 * adds the preview item and its name key. Shift with kick_toggle turns kick mode off, which
 * removes the images while the preview still shows.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GameTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class ClientHudTest extends GameTestBase {
    @Test
    void slotsOnlyInKickModeWhileTransformedAndThePreviewWhileSwitching() {
        assertFalse(printed(run("hud"), "[draw]"), "kick mode but not transformed");
        run("equip head kamenridercraft:kuugahead", "equip chest kamenridercraft:kuugatorso",
                "equip legs kamenridercraft:kuugalegs", "equip feet kamenridercraft:arcle", "tick");
        List<String> slots = run("hud");
        assertPrinted(slots, "[draw] image kamenridercraft:textures/mob_effect/punch.png");
        assertPrinted(slots, "[draw] image kamenridercraft:textures/mob_effect/rider_kick.png");
        assertFalse(printed(slots, "[draw] item"), "no preview outside the form switch");
        // Ctrl is held before next_form; one tick later the preview for the next form,
        // kuuga_mighty, is drawn.
        List<String> preview = run("hold ctrl", "hold next_form", "tick", "hud");
        assertPrinted(preview, "[draw] item kamenridercraft:kuuga_mighty");
        assertPrinted(preview, "[draw] text \"item.kamenridercraft.kuuga_mighty\"");
        // Both keys are released before the toggle, so that shift plus kick_toggle is the only
        // chord pressed.
        run("release next_form", "release ctrl", "press kick_toggle shift", "tick");
        List<String> off = run("hud");
        assertFalse(printed(off, "[draw] image"), "kick mode off: no slots");
        assertPrinted(off, "[draw] item kamenridercraft:kuuga_mighty"); // the switch preview stays a moment, kick mode or not

        run("press kick_toggle shift", "tick");
        assertPrinted(run("hud"), "[draw] image");
        // Emptying the head slot clears every draw line on the very next tick, with no lingering
        // frame.
        assertFalse(printed(run("equip head empty", "tick", "hud"), "[draw]"), "taking the helmet off shows at once");
    }
}
