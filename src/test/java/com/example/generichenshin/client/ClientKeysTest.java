package com.example.generichenshin.client;

import com.example.generichenshin.GameTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The mod's keys as a player presses them: which request each sends, and when punch, kick and the form switch stay silent. */
class ClientKeysTest extends GameTestBase {
    /**
     * This is the prefix of the request packet's printed form; each check appends the action and
     * "]".
     */
    private static final String REQUEST = "ActionRequestPacket[action=";

    @Test
    void keysSendTheirRequestsAndPunchKickOnlyInKickModeWithoutModifiers() {
        assertPrinted(run("press henshin", "tick"), REQUEST + "transform]");
        assertPrinted(run("press save_weapon", "tick"), REQUEST + "save]");
        // kick mode is on after login
        assertPrinted(run("press punch", "tick"), REQUEST + "punch]");
        assertPrinted(run("press kick", "tick"), REQUEST + "kick]");
        // Shift or Ctrl silences punch and kick, and kick_toggle without Shift sends nothing
        // either.
        assertFalse(printed(run("press punch shift", "tick", "press kick ctrl", "tick", "press kick_toggle", "tick"), "[packet C2S]"));
        // Kick mode starts on, so this toggle turns it off.
        List<String> off = run("press kick_toggle shift", "tick");
        assertPrinted(off, REQUEST + "kickmode]");
        assertPrinted(off, "Kick mode OFF");
        assertFalse(printed(run("press punch", "tick", "press kick", "tick"), "[packet C2S]"));
    }

    @Test
    void formSwitchNeedsCtrlThenTheWheelPicksAndATapTakesTheNextForm() {
        run("equip feet kamenridercraft:arcle", "give kamenridercraft:kuuga_dragon", "use", "tick");
        // the setting asks for Ctrl: without it the wheel stays with the hotbar and nothing is sent
        List<String> noCtrl = run("hold next_form", "tick", "scroll 1", "release next_form", "tick");
        assertPrinted(noCtrl, "[scroll] hotbar slot");
        assertFalse(printed(noCtrl, "form_switch_request"));
        // current form is dragon: a tap goes on to the next one
        assertPrinted(run("press next_form ctrl", "tick", "tick"), "FormSwitchRequestPacket[formId=kamenridercraft:kuuga_mighty]");
        // The 40 ticks wait out the default switchCooldownTicks of 40 before the wheel switch.
        run("tick 40");
        // From mighty, scrolling -1 goes back to dragon; "taken by a mod" shows the scroll never
        // reaches the hotbar.
        List<String> wheel = run("hold ctrl", "hold next_form", "tick", "scroll -1", "release next_form", "tick");
        assertPrinted(wheel, "taken by a mod");
        assertPrinted(wheel, "FormSwitchRequestPacket[formId=kamenridercraft:kuuga_dragon]");
    }
}
