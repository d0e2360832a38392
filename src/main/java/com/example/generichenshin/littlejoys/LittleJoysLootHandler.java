/*
 * Adds one extra loot pool to each loot table in the "littlejoys" namespace as it loads. On every
 * LootTableLoadEvent, the item lists are resolved first, once, from the three name arrays against
 * the item registry under the "kamenridercraft" namespace. The table path then picks the builder:
 * dig_spot tables get weights chosen from keywords in the spot name, and fishing_spot tables get
 * fixed weights. Both builders read the same shared static lists and add a pool that rolls once
 * for a single item. Errors while building a pool are logged as warnings and not propagated.
 */
package com.example.generichenshin.littlejoys;

import com.example.generichenshin.GenericHenshinMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;

/**
 * littlejoys模组掉落表注入处理器。
 *
 * 根据掉落点类型向对应战利品表注入假面骑士道具：
 * - dig_spot（挖掘点）：根据地面材质决定热门/冷门/腰带的权重
 * - fishing_spot（钓鱼点）：注入热门/腰带/冷门道具
 */
@EventBusSubscriber(modid = "generic_henshin")
public class LittleJoysLootHandler {

    /**
     * Only tables whose namespace equals this string are changed; every other table passes through
     * untouched.
     */
    private static final String LITTLEJOYS = "littlejoys";

    /**
     * Written once inside initItems and only read afterwards; volatile lets threads that skip the
     * lock see the finished lists.
     */
    private static volatile List<Item> HOT_ITEMS;
    private static volatile List<Item> COLD_ITEMS;
    private static volatile List<Item> BELT_ITEMS;
    /**
     * Set only after all three lists are assigned, so a reader that sees true also sees the lists.
     */
    private static volatile boolean initialized = false;

    // ========== 热门道具名 ==========
    private static final String[] HOT_ITEM_NAMES = {
        "decade_cyan_card", "decade_card", "decade_violent_emotion_card",
        "dark_decade_card", "saber_card", "faiz_axel",
        "kabuto_hyper_zecter", "den_o_terminal",
        "ooo_museum", "w_cyclone_joker_gold_x_treme", "exaid_muteki_gashat",
        "build_genius_fullbottle", "revice_ultimate_vistamp",
        "geats_boost_mark_ii_raise_buckle", "gotchard_tenliner", "gavv_gochizo_special",
        "zero_one_ark_zero_progrisekey", "saber_haouken_xross_saber",
        "kuuga_ultimate_form",
        "agito_shining_form", "ryuki_survive_form", "blade_king_form",
        "kiva_emperor_form", "fourze_cosmic_switch", "wizard_infinity_stone", "gaim_kiwami_lockseed",
        "ghost_mugen_eyecon", "drive_type_tridoron", "hibiki_hibiki_kurenai",
        "zi_o_ohma_form", "decade_complete_form", "den_o_liner_form",
        "ooo_putotyra_combo", "w_extreme_memory", "exaid_hyper_muteki",
        "build_rabbit_tank_sparkling", "revice_barid_rex", "geats_nine_tails",
        "gotchard_platinum_gotchard", "gavv_gochizo_super", "zero_one_zero_two",
        "saber_almighty", "kuuga_amazing_mighty", "agito_burning_form",
        "ryuki_dragon_knight", "blade_jack_form", "kiva_dogga_form",
        "fourze_magnet_states", "wizard_all_dragon", "gaim_kachidoki",
        "ghost_grading", "drive_type_formula", "hibiki_todoroki", "zi_o_trinity",
        "decade_violent"
    };

    // ========== 冷门道具名 ==========
    private static final String[] COLD_ITEM_NAMES = {
        "amazon_omega_form", "amazon_alpha_form", "black_ruisu_form",
        "black_sun_shadow_moon", "shin_shin_form", "ichigo_typhoon", "v3_rider_tail",
        "x_riderman", "amazon_dai_dai", "stronger_charge_up", "skyrider_sky_skill",
        "super_1_elec_hand", "zx_zekurou", "zo_zo_form", "j_jumbo", "rx_bio_rider",
        "g_g_form", "zeztz_darkness", "ride_kamen_special",
        "amazon_neo_form", "black_sun_kingstone", "shin_kamen_rider_2",
        "ichigo_nigo", "v3_rider_man", "x_riderman_rope",
        "amazon_mole", "stronger_kabuto", "skyrider_turbo", "super_1_cold_hand",
        "zx_kunai", "zo_dolphin", "j_huge", "rx_robo_rider", "g_g_dragon",
        "zeztz_light", "ride_kamen_gold", "amazon_sigma", "black_rx"
    };

    // ========== 腰带名 ==========
    private static final String[] BELT_ITEM_NAMES = {
        "riderman_belt_core_artist", "blay_buckle_fake", "diend_belt",
        "gaoh_belt", "shin_o_belt", "dan_o_belt", "smartbuckle_v2",
        "drake_rider_belt", "sasword_rider_belt", "giraffa_rider_belt",
        "zectrooper_belt", "nega_belt",
        "arc_belt", "rey_belt", "skyrider_belt", "super1_belt", "zx_belt_core",
        "zo_belt", "j_belt", "g_belt", "rx_belt", "black_belt", "amazon_belt",
        "shin_belt", "ichigo_belt", "nigo_belt", "v3_belt", "riderman_belt",
        "x_belt", "amazon_v2_belt"
    };

    private LittleJoysLootHandler() {}

    /**
     * Double-checked locking: the unlocked check makes repeat calls cheap, and the second check
     * under the lock stops two racing first calls from both resolving and logging.
     */
    private static void initItems() {
        if (initialized) return;
        synchronized (LittleJoysLootHandler.class) {
            if (initialized) return;
            // Names that do not resolve are dropped, so each list can be shorter than its array,
            // or empty.
            HOT_ITEMS = resolveItems(HOT_ITEM_NAMES);
            COLD_ITEMS = resolveItems(COLD_ITEM_NAMES);
            BELT_ITEMS = resolveItems(BELT_ITEM_NAMES);
            initialized = true;
            GenericHenshinMod.LOGGER.info("[LittleJoys] 掉落物品初始化: 热门{} 冷门{} 腰带{}",
                    HOT_ITEMS.size(), COLD_ITEMS.size(), BELT_ITEMS.size());
        }
    }

    /**
     * Looks up each name under the "kamenridercraft" namespace and keeps only real items,
     * preserving array order.
     */
    private static List<Item> resolveItems(String[] names) {
        List<Item> items = new ArrayList<>();
        for (String name : names) {
            try {
                // The item registry returns air for an id it does not know, so an unknown name
                // shows up as air here.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", name));
                if (item != null && item != Items.AIR) {
                    items.add(item);
                }
            } catch (Throwable ignored) {
            }
        }
        return items;
    }

    /**
     * Runs for every loot table load, not just littlejoys ones, so initItems is called first but
     * only does work the first time.
     */
    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        // 懒初始化物品列表
        initItems();

        ResourceLocation name = event.getName();
        if (name == null || !LITTLEJOYS.equals(name.getNamespace())) return;

        String path = name.getPath();
        if (path.startsWith("dig_spot/")) {
            // Strips the prefix so that, for example, "dig_spot/coarse_dirt" becomes spot
            // "coarse_dirt" for the keyword checks.
            String spot = path.substring("dig_spot/".length());
            addDigSpotLoot(event, spot);
        } else if (path.startsWith("fishing_spot/")) {
            addFishingSpotLoot(event);
        }
    }

    private static void addDigSpotLoot(LootTableLoadEvent event, String spot) {
        try {
            // One roll and zero bonus rolls, so each time the table is rolled this pool adds
            // exactly one item.
            LootPool.Builder pool = LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1.0f))
                    .setBonusRolls(ConstantValue.exactly(0.0f));

            int hotWeight, coldWeight, beltWeight;

            // Substring matching is case-insensitive, and the first branch that matches wins, so
            // order matters. "soul_sand" reaches the nether branch before the sand branch, and
            // "end_stone" is tested before the plain "stone" branch.
            String lowerSpot = spot.toLowerCase();
            if (lowerSpot.contains("dirt") || lowerSpot.contains("grass")
                    || lowerSpot.contains("podzol") || lowerSpot.contains("mycelium")
                    || lowerSpot.contains("moss")) {
                // Weights are per item, so a group's share grows with its size. With 10 hot and 5
                // cold items resolved, hot gets 30 of 35 weight, about 86%.
                hotWeight = 3;
                coldWeight = 1;
                beltWeight = 0;
            } else if (lowerSpot.contains("netherrack") || lowerSpot.contains("soul_sand")
                    || lowerSpot.contains("soul_soil") || lowerSpot.contains("blackstone")
                    || lowerSpot.contains("basalt") || lowerSpot.contains("magma")) {
                hotWeight = 0;
                coldWeight = 2;
                beltWeight = 1;
            } else if (lowerSpot.contains("end_stone") || lowerSpot.contains("end_stone_bricks")) {
                hotWeight = 0;
                coldWeight = 1;
                beltWeight = 2;
            } else if (lowerSpot.contains("stone") || lowerSpot.contains("gravel")
                    || lowerSpot.contains("andesite") || lowerSpot.contains("diorite")
                    || lowerSpot.contains("granite") || lowerSpot.contains("tuff")
                    || lowerSpot.contains("deepslate")) {
                hotWeight = 2;
                coldWeight = 2;
                beltWeight = 0;
            } else if (lowerSpot.contains("sand") || lowerSpot.contains("red_sand")
                    || lowerSpot.contains("sandstone") || lowerSpot.contains("red_sandstone")
                    || lowerSpot.contains("terracotta")) {
                hotWeight = 2;
                coldWeight = 2;
                beltWeight = 0;
            } else if (lowerSpot.contains("ice") || lowerSpot.contains("snow")
                    || lowerSpot.contains("water")) {
                hotWeight = 1;
                coldWeight = 2;
                beltWeight = 0;
            } else if (lowerSpot.contains("crimson") || lowerSpot.contains("warped")) {
                hotWeight = 0;
                coldWeight = 2;
                beltWeight = 1;
            } else {
                // Any spot that matches no keyword falls back to mostly cold items with some hot,
                // and no belts.
                hotWeight = 1;
                coldWeight = 2;
                beltWeight = 0;
            }

            // A group with weight zero is left out of the pool entirely rather than added with
            // weight zero.
            if (hotWeight > 0) {
                for (Item item : HOT_ITEMS) {
                    pool.add(LootItem.lootTableItem(item)
                            .setWeight(hotWeight)
                            .apply(SetItemCountFunction.setCount(ConstantValue.exactly(1.0f))));
                }
            }

            if (coldWeight > 0) {
                for (Item item : COLD_ITEMS) {
                    pool.add(LootItem.lootTableItem(item)
                            .setWeight(coldWeight)
                            .apply(SetItemCountFunction.setCount(ConstantValue.exactly(1.0f))));
                }
            }

            if (beltWeight > 0) {
                for (Item item : BELT_ITEMS) {
                    pool.add(LootItem.lootTableItem(item)
                            .setWeight(beltWeight)
                            .apply(SetItemCountFunction.setCount(ConstantValue.exactly(1.0f))));
                }
            }

            // Every branch above sets at least one positive weight, so the pool is added for every
            // dig spot.
            if (hotWeight > 0 || coldWeight > 0 || beltWeight > 0) {
                event.getTable().addPool(pool.build());
                GenericHenshinMod.LOGGER.debug("[LittleJoys] dig_spot/{} 添加掉落池: 热门w={} 冷门w={} 腰带w={}",
                        spot, hotWeight, coldWeight, beltWeight);
            }
        } catch (Throwable e) {
            // Only toString is logged, with no stack trace; the table keeps whatever pools it
            // already had.
            GenericHenshinMod.LOGGER.warn("[LittleJoys] dig_spot/{} 添加掉落失败: {}", spot, e.toString());
        }
    }

    /**
     * Fixed weights for every fishing spot, with belts weighted highest per item. With 10 hot, 5
     * belt and 4 cold items resolved, the total is 20+15+4=39, so a belt comes up 15 times in 39.
     */
    private static void addFishingSpotLoot(LootTableLoadEvent event) {
        try {
            LootPool.Builder pool = LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1.0f))
                    .setBonusRolls(ConstantValue.exactly(0.0f));

            for (Item item : HOT_ITEMS) {
                pool.add(LootItem.lootTableItem(item)
                        .setWeight(2)
                        .apply(SetItemCountFunction.setCount(ConstantValue.exactly(1.0f))));
            }

            for (Item item : BELT_ITEMS) {
                pool.add(LootItem.lootTableItem(item)
                        .setWeight(3)
                        .apply(SetItemCountFunction.setCount(ConstantValue.exactly(1.0f))));
            }

            for (Item item : COLD_ITEMS) {
                pool.add(LootItem.lootTableItem(item)
                        .setWeight(1)
                        .apply(SetItemCountFunction.setCount(ConstantValue.exactly(1.0f))));
            }

            event.getTable().addPool(pool.build());
            GenericHenshinMod.LOGGER.debug("[LittleJoys] fishing_spot 添加掉落池: 热门{} 腰带{} 冷门{}",
                    HOT_ITEMS.size(), BELT_ITEMS.size(), COLD_ITEMS.size());
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("[LittleJoys] fishing_spot 添加掉落失败: {}", e.toString());
        }
    }
}
