/*
 * Holds two client-side mod-bus handlers: one registers the six key mappings from ClientModEvents,
 * and the other installs the player animation layer factory at client setup.
 */
package com.example.generichenshin.client;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * mod bus 上的客户端注册（由 GenericHenshinMod 在客户端挂上）。
 */
public final class ClientRegistration {
    private ClientRegistration() {}

    /**
     * A mapping added to ClientModEvents also needs its own register line here.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ClientModEvents.HENSHIN);
        event.register(ClientModEvents.SAVE_WEAPON);
        event.register(ClientModEvents.KICK_TOGGLE);
        event.register(ClientModEvents.NEXT_FORM);
        event.register(ClientModEvents.PUNCH);
        event.register(ClientModEvents.KICK);
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        PlayerAnimationClient.registerLayerFactory();
    }
}
