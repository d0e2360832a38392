// Stand-in for Kamen Rider Craft: a Wizard ring, a form item naming its special ability.
package com.kelco.kamenridercraft.item.heisei_phase_2.wizard;

import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

public class WizardRingItem extends RiderFormChangeItem {
    public final String SPECIAL;

    public WizardRingItem(String rider, String special, Properties properties) {
        super(rider, "", "", properties);
        this.SPECIAL = special;
    }
}
