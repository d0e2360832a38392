// Stand-in for FML (NeoForge 21.1): FMLPaths, resolved under the game folder the launcher sets.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) { this.relative = relative; }

    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths p : values()) p.absolute = gameDir.resolve(p.relative).toAbsolutePath().normalize();
    }

    public Path get() { return absolute; }
}
