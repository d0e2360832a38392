/*
 * Checks the client side of player animations. The first test expects a PlayerAnimationController
 * under PlayerAnimationClient.KUUGA_LAYER_ID right after start, with no layer attached by the
 * test. It then transforms with the arcle and expects kuuga.henshin to play and stop within 100
 * ticks. The second test starts an animation with a packet and kills the player to see it stop.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GameTestBase;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class PlayerAnimationClientTest extends GameTestBase {
    @Test
    void henshinPlaysAndStopsOnTheLayerFromClientSetup() {
        // the layer comes from the factory registered at client setup, not attached by hand
        assertInstanceOf(PlayerAnimationController.class,
                PlayerAnimationAccess.getPlayerAnimationLayer(host.clientPlayer(), PlayerAnimationClient.KUUGA_LAYER_ID));
        List<String> out = run("equip feet kamenridercraft:arcle", "press henshin", "tick 100");
        assertPrinted(out, "[anim] Dev play generic_henshin:kuuga.henshin"); // found in the shipped animations
        assertPrinted(out, "[anim] Dev stop generic_henshin:kuuga.henshin");
    }

    @Test
    void deathStopsThePlayingAnimation() {
        // The packet is sent straight to the player through PacketDistributor, so kuuga_attack1
        // starts without any key press or server action.
        PacketDistributor.sendToPlayer(host.player(), new PlayerAnimationPacket(host.player().getId(), "kuuga_attack1"));
        // 100 damage kills the 20-health player in this one step.
        List<String> out = run("hurt 100");
        assertPrinted(out, "[anim] Dev stop generic_henshin:kuuga_attack1");
        // The stop line has to appear while no stop_player_animation payload line is printed in
        // the same output.
        assertFalse(printed(out, "stop_player_animation"), "stopped by the client's death handler, not a packet");
    }
}
