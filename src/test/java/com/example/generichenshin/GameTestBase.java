package com.example.generichenshin;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.GameHost;
import net.minecraft.client.main.Out;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the game through the launcher's host, as a player would, with a fresh world and game folder per test. */
public abstract class GameTestBase {
    @TempDir
    protected Path gameDir;
    protected GameHost host;

    @BeforeEach
    void startGame() throws Exception {
        host = new GameHost(gameDir);
        host.start();
        // Clears what startup and login printed, so the first run() in a test sees only its own
        // lines.
        Out.clear();
    }

    @AfterEach
    void stopGame() {
        host.stop();
    }

    /** Runs launcher lines and returns what they printed. */
    protected List<String> run(String... lines) {
        // Each call starts empty, so a test can assert that something was not printed by exactly
        // these lines.
        Out.clear();
        for (String line : lines) host.run(line);
        return Out.lines();
    }

    /**
     * Matches a part of any one line, not a whole line.
     */
    protected static boolean printed(List<String> out, String part) {
        return out.stream().anyMatch(l -> l.contains(part));
    }

    protected static void assertPrinted(List<String> out, String part) {
        assertTrue(printed(out, part), () -> "expected a line with '" + part + "' in:\n" + String.join("\n", out));
    }
}
