// Stand-in for FML (NeoForge 21.1): FMLEnvironment; single-player, so always the client dist.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
