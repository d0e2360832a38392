// Stand-in for Minecraft: where the game would render or play something, the stand-in prints one tagged line.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final int KEPT = 10_000;
    private static final List<String> LINES = new ArrayList<>();

    private Out() {}

    /** Prints {@code [tag] text} and keeps it for {@link #lines()}. */
    public static synchronized void line(String tag, String text) {
        String line = "[" + tag + "] " + text;
        System.out.println(line);
        if (LINES.size() >= KEPT) LINES.remove(0);
        LINES.add(line);
    }

    /** The lines printed since the last {@link #clear()}. */
    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
