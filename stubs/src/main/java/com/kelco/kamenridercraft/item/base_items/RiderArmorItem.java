// Stand-in for Kamen Rider Craft: a rider armour piece (head, torso or legs; belts are rider armour worn on the feet).
package com.kelco.kamenridercraft.item.base_items;

import net.minecraft.world.item.Item;

public class RiderArmorItem extends Item {
    public RiderArmorItem(Properties properties) {
        super(properties);
    }
}
