// Stand-in for NeoForge 21.1: RegisterKeyMappingsEvent (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings;

    /** @param keyMappings the game's key list the mappings are added to */
    public RegisterKeyMappingsEvent(List<KeyMapping> keyMappings) { this.keyMappings = keyMappings; }

    public void register(KeyMapping key) { keyMappings.add(key); }
}
