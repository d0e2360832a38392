/*
 * Turns a right-click into a heavy combo request on the client. When the use key fires, the local
 * player has something in all four armor slots and the main hand is empty, it sends
 * MightyCombatPacket with action 1 and cancels the vanilla use.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.MightyCombatPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * マイティーコンボのクライアント側: フルアーマー+素手での右クリックを
 * 強攻撃コンボ (MightyCombatPacket action=1) としてサーバーへ送り、バニラの使用を止める。
 * 左クリックは AttackEntityEvent でサーバー側に届く。
 */
public final class ClientMightyCombat {
    private ClientMightyCombat() {}

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || !HenshinConfig.isMightyCombatEnabled()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // Any item in each slot counts; the pieces are not checked against a belt or a rider.
        boolean fullArmor = !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        if (!fullArmor || !player.getMainHandItem().isEmpty()) return;
        PacketDistributor.sendToServer(new MightyCombatPacket(1));
        // Turning off the swing and cancelling the event stop the client from also playing the
        // hand animation and running the normal use action.
        event.setSwingHand(false);
        event.setCanceled(true);
    }
}
