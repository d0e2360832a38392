package com.example.generichenshin.littlejoys;

import com.example.generichenshin.GameTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LittleJoys' dig and fishing spots get one pool of KRC items; the weights of the hot items (decade_card),
 * cold items (amazon_omega_form) and belts (ichigo_belt) follow the spot; a weight of 0 leaves that group out.
 */
class LittleJoysLootTest extends GameTestBase {

    private void assertWeights(String table, int hot, int cold, int belt) {
        String out = String.join("\n", run("loot " + table));
        assertWeight(out, "decade_card", hot);
        // faiz_axel is a hot item too, with decade_card's weight.
        assertWeight(out, "faiz_axel", hot);
        assertWeight(out, "amazon_omega_form", cold);
        assertWeight(out, "ichigo_belt", belt);
    }

    private static void assertWeight(String out, String item, int weight) {
        // A weight of 0 means the item is absent, not listed with 0.
        if (weight == 0) assertFalse(out.contains(item), () -> item + " left out in\n" + out);
        else assertTrue(out.contains("kamenridercraft:" + item + " weight " + weight + " "), () -> item + " weight " + weight + " in\n" + out);
    }

    @Test
    void digSpotWeightsFollowTheGround() {
        assertWeights("littlejoys:dig_spot/dirt", 3, 1, 0);
        assertWeights("littlejoys:dig_spot/soul_sand", 0, 2, 1);   // nether before the sand rule
        assertWeights("littlejoys:dig_spot/end_stone", 0, 1, 2);   // end stone before the stone rule
        assertWeights("littlejoys:dig_spot/deepslate", 2, 2, 0);
        assertWeights("littlejoys:dig_spot/snow", 1, 2, 0);
        assertWeights("littlejoys:dig_spot/warped_nylium", 0, 2, 1);
        // Clay matches no rule and gets the default weights.
        assertWeights("littlejoys:dig_spot/clay", 1, 2, 0);       // any other ground
    }

    @Test
    void fishingSpotsGetTheFishingWeightsAndOtherTablesNothing() {
        assertWeights("littlejoys:fishing_spot/river", 2, 1, 3);
        // Only dig and fishing spots get the pool; other tables, LittleJoys' own chests included,
        // get nothing.
        assertPrinted(run("loot minecraft:chests/simple_dungeon"), "nothing added");
        assertPrinted(run("loot littlejoys:chests/dirt"), "nothing added");
    }
}
