// Stand-in for FML (NeoForge 21.1): FMLClientSetupEvent (mod bus).
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
