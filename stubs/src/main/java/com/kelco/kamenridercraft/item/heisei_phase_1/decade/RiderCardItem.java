// Stand-in for Kamen Rider Craft: a Decade rider card, a form that summons another rider (its belt's base form).
package com.kelco.kamenridercraft.item.heisei_phase_1.decade;

import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import net.minecraft.world.item.Item;

public class RiderCardItem extends RiderFormChangeItem {
    private final Item summonForm;
    private final Item summonBelt;

    public RiderCardItem(String rider, Item summonForm, Item summonBelt, Properties properties) {
        super(rider, "", "", properties);
        this.summonForm = summonForm;
        this.summonBelt = summonBelt;
    }
}
