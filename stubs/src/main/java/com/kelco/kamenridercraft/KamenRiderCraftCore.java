// Stand-in for Kamen Rider Craft: the mod (its items from one table, ABILITY_METER, the rider_kick damage type, the Faiz rider mob).
package com.kelco.kamenridercraft;

import com.kelco.kamenridercraft.abilities.RiderAbilities;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.entity.FaizEntity;
import com.kelco.kamenridercraft.item.base_items.RiderArmorItem;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;
import com.kelco.kamenridercraft.item.heisei_phase_1.decade.RiderCardItem;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(KamenRiderCraftCore.MODID)
public class KamenRiderCraftCore {
    public static final String MODID = "kamenridercraft";

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MODID);
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, MODID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);
    /** Stands in for KRC's data pack file data/kamenridercraft/damage_type/rider_kick.json. */
    public static final DeferredRegister<DamageType> DAMAGE_TYPES = DeferredRegister.create(Registries.DAMAGE_TYPE, MODID);

    public static final DeferredHolder<Attribute, Attribute> ABILITY_METER = ATTRIBUTES.register("ability_meter",
            () -> new RangedAttribute("attribute.kamenridercraft.ability_meter", 300, 0, 300));
    public static final DeferredHolder<EntityType<?>, EntityType<FaizEntity>> FAIZ = ENTITY_TYPES.register("faiz",
            () -> EntityType.Builder.of(FaizEntity::new, MobCategory.MONSTER).build("faiz"));

    /** Items made so far (the table makes each item after the ones it refers to). */
    private static final Map<String, Item> MADE = new HashMap<>();

    static {
        DAMAGE_TYPES.register("rider_kick", () -> new DamageType("rider_kick", 0.1F));
        // The table: belt, rider name, base form, further forms; each rider also gets <rider>head/torso/legs.
        rider("ziku_driver_zi_o", "zi_o", "zi_o_ridewatch", "zi_o_trinity_ridewatch", "grand_zi_o_ridewatch");
        rider("ohma_zi_o_driver", "ohma_zi_o", "ohma_zi_o_ridewatch");
        rider("decadriver", "decade", "decade_card");
        rider("kabuto_rider_belt", "kabuto", "kabuto_zecter");
        rider("faiz_driver", "faiz", "faiz_phone", "faiz_axel");
        rider("v_buckle_ryuki", "ryuki", "advent_deck_ryuki");
        rider("v_buckle_odin", "odin", "advent_deck_odin");
        rider("alternative_v_buckle", "alternative", "advent_deck_alternative");
        rider("blay_buckle", "blade", "change_beetle");
        rider("ichigo_belt", "ichigo", "ichigo_typhoon");
        rider("gamer_driver_genmu", "genm", "proto_mighty_action_x_gashat", "chronicle_gashat", "genm_musou_gashat");
        rider("ooodriver", "ooo", "taka_medal", "super_taka_medal");
        rider("amazons_driver_omega", "amazon_omega", "amazon_omega_form");
        rider("w_driver", "w", "cyclone_joker_memory");
        rider("arcle", "kuuga", "kuuga_mighty", "kuuga_dragon", "kuuga_pegasus", "kuuga_titan");
        rider("alter_ring", "agito", "agito_ground", "agito_flame", "agito_storm", "agito_trinity");
        // A Kabuto form whose slot-one ability is clock_up; Decade's cards summoning other riders.
        add("kabuto_hyper_zecter", () -> new RiderFormChangeItem("kabuto", "clock_up", "", new Item.Properties()));
        card("kamen_ride_agito", "alter_ring");
        card("kamen_ride_blade", "blay_buckle");
        card("kamen_ride_faiz", "faiz_driver");
        card("kamen_ride_kabuto", "kabuto_rider_belt");
        // Form weapons (HenshinConfig's default weapon mappings for the forms above).
        for (String weapon : new String[] {"dragon_rod", "pegasus_bowgun", "titan_sword", "flame_saber", "storm_halberd", "ride_booker"}) {
            add(weapon, () -> new Item(new Item.Properties()));
        }
    }

    public KamenRiderCraftCore(IEventBus modBus) {
        ITEMS.register(modBus);
        ATTRIBUTES.register(modBus);
        ENTITY_TYPES.register(modBus);
        DAMAGE_TYPES.register(modBus);
        EffectCore.EFFECTS.register(modBus);
        AttachmentTypes.ATTACHMENT_TYPES.register(modBus);
        modBus.addListener(EntityAttributeModificationEvent.class, e -> e.add(EntityType.PLAYER, ABILITY_METER, 300));
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, e -> RiderAbilities.tick(e.getEntity()));
    }

    private static void rider(String belt, String rider, String... forms) {
        for (String form : forms) add(form, () -> new RiderFormChangeItem(rider, "", "", new Item.Properties()));
        for (String piece : new String[] {"head", "torso", "legs"}) add(rider + piece, () -> new RiderArmorItem(new Item.Properties()));
        add(belt, () -> new RiderDriverItem(rider, MADE.get(forms[0]), MADE.get(rider + "head"),
                MADE.get(rider + "torso"), MADE.get(rider + "legs"), new Item.Properties()));
    }

    private static void card(String card, String summonBelt) {
        add(card, () -> new RiderCardItem("decade", null, MADE.get(summonBelt), new Item.Properties()));
    }

    /** Registered in table order, so an item is made after the items it refers to. */
    private static void add(String id, Supplier<Item> item) {
        ITEMS.register(id, () -> {
            Item made = item.get();
            MADE.put(id, made);
            return made;
        });
    }
}
