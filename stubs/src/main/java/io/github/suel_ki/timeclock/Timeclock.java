// Stand-in for the Timeclock mod: registers its client payloads and counts pause / bullet time down each server tick.
package io.github.suel_ki.timeclock;

import io.github.suel_ki.timeclock.core.data.TimeData;
import io.github.suel_ki.timeclock.core.networking.payloads.ShaderSetupS2CPayload;
import io.github.suel_ki.timeclock.core.networking.payloads.SoundManagerS2CPayload;

import net.minecraft.client.main.Out;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod(Timeclock.MOD_ID)
public class Timeclock {
    public static final String MOD_ID = "timeclock";

    public Timeclock(IEventBus modBus) {
        modBus.addListener(Timeclock::registerPayloads);
        NeoForge.EVENT_BUS.addListener(TimeData::onServerTick);
        NeoForge.EVENT_BUS.addListener(TimeData::onEntityTick);
    }

    /** The client handlers print what the client would do. */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(ShaderSetupS2CPayload.ID, ShaderSetupS2CPayload.STREAM_CODEC,
                (payload, ctx) -> Out.line("shader", "load " + payload.shaderPath()));
        registrar.playToClient(SoundManagerS2CPayload.ID, SoundManagerS2CPayload.STREAM_CODEC,
                (payload, ctx) -> Out.line("sound", payload.pause() ? "all sounds paused" : "all sounds resumed"));
    }
}
