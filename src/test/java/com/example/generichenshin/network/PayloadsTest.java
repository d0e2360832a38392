/*
 * Checks the mod's network payloads in two ways: each stream codec must return an equal value
 * after one encode and decode, and launcher lines must show packets travelling client-to-server
 * and server-to-client and reaching the client handlers. The last test ties the server's kick mode
 * and form state to the client's local copies in ClientGameEvents. The launcher-line tests read
 * the printed output, so the order of the run arguments is the order in which the events happen.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.GameTestBase;
import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.KickService;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PayloadsTest extends GameTestBase {

    /**
     * Encodes into a fresh buffer and decodes from that same buffer; assertEquals then compares
     * with the payload's equals, so a field that the codec drops or misreads makes the decoded
     * value differ.
     */
    private static <T> void assertRoundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        assertEquals(payload, codec.decode(buf));
    }

    @Test
    void codecsKeepEveryField() {
        assertRoundTrip(ActionRequestPacket.STREAM_CODEC, new ActionRequestPacket("kickmode"));
        assertRoundTrip(FormSwitchRequestPacket.STREAM_CODEC, new FormSwitchRequestPacket("kamenridercraft:kuuga_titan"));
        // The entity ids 300, 70000 and 129 do not fit in a signed byte, and 70000 does not fit in
        // a short, so a codec that narrowed the id would fail the round trip.
        assertRoundTrip(PlayerAnimationPacket.STREAM_CODEC, new PlayerAnimationPacket(300, "zio_henshin"));
        assertRoundTrip(StopPlayerAnimationPacket.STREAM_CODEC, new StopPlayerAnimationPacket(70000));
        assertRoundTrip(MobSkillAnimationPacket.STREAM_CODEC, new MobSkillAnimationPacket(129, "kuuga_attack2"));
        assertRoundTrip(MightyCombatPacket.STREAM_CODEC, new MightyCombatPacket(1));
        assertRoundTrip(ClientStatePacket.STREAM_CODEC, new ClientStatePacket(true,
                List.of("kamenridercraft:zi_o_ridewatch", "kamenridercraft:grand_zi_o_ridewatch"), "kamenridercraft:grand_zi_o_ridewatch"));
        // The empty list and the empty string check that the codec handles zero-length values.
        assertRoundTrip(ClientStatePacket.STREAM_CODEC, new ClientStatePacket(false, List.of(), ""));
    }

    @Test
    void henshinAndMobHitReachTheClientHandlers() {
        // One press and one tick must print the client-to-server transform request, then the
        // server's animation packet, then the client playing the animation.
        List<String> out = run("equip feet kamenridercraft:ziku_driver_zi_o", "press henshin", "tick");
        assertPrinted(out, "[packet C2S] generic_henshin:action_request ActionRequestPacket[action=transform]");
        assertPrinted(out, "[packet S2C] generic_henshin:player_animation");
        assertPrinted(out, "[anim] Dev play generic_henshin:zio_henshin");

        // The spawn line carries the new entity's id after '#', and the regex keeps only those
        // digits so the id can be passed to hurt.
        String faiz = run("spawn kamenridercraft:faiz 2 64 0").stream().filter(l -> l.startsWith("[spawn]"))
                .findFirst().orElseThrow().replaceAll(".*#(\\d+).*", "$1");
        out = run("hurt 3 " + faiz);
        assertPrinted(out, "[packet S2C] generic_henshin:mob_skill_animation");
        assertPrinted(out, "[anim] faiz swing main_hand");
    }

    @Test
    void statePayloadSetsClientKickModeAndPreviewList() {
        // the server's kick mode starts on; the login state makes the client agree, a server toggle follows
        boolean kick = HenshinConfig.kickMode(host.player().getUUID());
        assertEquals(kick, ClientGameEvents.isKickModeLocal());
        // No tick runs between the toggle and the assertion, so the client copy changes within the
        // toggle call itself.
        KickService.toggleKickMode(host.player());
        assertEquals(!kick, ClientGameEvents.isKickModeLocal());

        // Wearing the full set and using the trinity ridewatch gives the belt both ridewatches,
        // and afterwards the preview reports the plain one.
        run("equip feet kamenridercraft:ziku_driver_zi_o", "equip head kamenridercraft:zi_ohead",
                "equip chest kamenridercraft:zi_otorso", "equip legs kamenridercraft:zi_olegs",
                "give kamenridercraft:zi_o_trinity_ridewatch", "select 0", "use", "tick");
        assertEquals("kamenridercraft:zi_o_ridewatch", ClientGameEvents.getPreviewFormId());
        run("hold ctrl", "hold next_form", "tick");
        assertEquals("kamenridercraft:zi_o_trinity_ridewatch", ClientGameEvents.getPreviewFormId(), "starts at the current form");
        // A scroll of -1 moves to the entry after the current one, so a negative scroll goes
        // forward in the list.
        run("scroll -1");
        assertEquals("kamenridercraft:zi_o_ridewatch", ClientGameEvents.getPreviewFormId(), "the one after it");
    }
}
