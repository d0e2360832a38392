/*
 * Opens the settings screen with the "config" line and presses the form-lock button, whose label
 * then reads OFF. It then checks that settings.json holds removeFormLock false and that Done
 * leaves Minecraft with no open screen.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GameTestBase;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class ConfigScreenTest extends GameTestBase {
    @Test
    void formLockToggleIsSavedAndDoneGoesBack() throws Exception {
        assertPrinted(run("config", "button remove"), "Remove KRC form lock: OFF");
        // The file is read straight after the click, before Done, so the value has to be on disk
        // as soon as the button toggles.
        String settings = Files.readString(gameDir.resolve("config/generic_henshin/settings.json"));
        assertFalse(JsonParser.parseString(settings).getAsJsonObject().get("removeFormLock").getAsBoolean());
        run("button Done");
        assertNull(Minecraft.getInstance().screen);
    }
}
