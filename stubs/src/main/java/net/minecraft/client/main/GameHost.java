// Stand-in for Minecraft 1.21.1 / NeoForge 21.1 (the game itself): loads the mods as FML does, runs the integrated
// server with one player and its client side, and plays the launcher's lines (see DESIGN.md "The launcher").
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public class GameHost {
    /** Stand-in mods loaded before the mod of neoforge.mods.toml, when present. */
    private static final String[] STAND_IN_MODS = {
            "com.kelco.kamenridercraft.KamenRiderCraftCore", "io.github.suel_ki.timeclock.Timeclock" };
    private static final String KEY_PREFIX = "key.generic_henshin.";

    // The mods are loaded once per JVM, as in the game.
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final Map<ResourceLocation, LayeredDraw.Layer> GUI_LAYERS = new LinkedHashMap<>();

    private final Path gameDir;
    private final Minecraft mc = Minecraft.getInstance();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private LocalPlayer clientPlayer;
    /** Keys clicked for the next client tick, the modifier keys held for that tick, and what `hold` holds. */
    private final List<KeyMapping> clicked = new ArrayList<>();
    private final Set<Integer> clickModifiers = new HashSet<>(), heldModifiers = new HashSet<>();
    private final Set<KeyMapping> held = new HashSet<>();
    private boolean stopped;

    public GameHost(Path gameDir) {
        this.gameDir = gameDir;
    }

    public ServerPlayer player() { return player; }
    public LocalPlayer clientPlayer() { return clientPlayer; }
    public ServerLevel level() { return level; }
    public MinecraftServer server() { return server; }
    public boolean stopped() { return stopped; }
    public static List<KeyMapping> keyMappings() { return KEY_MAPPINGS; }

    public static ModContainer mod(String modId) {
        return MODS.stream().filter(c -> c.getModId().equals(modId)).findFirst().orElse(null);
    }

    /** Loads the mods (first time in this JVM), starts the server and logs the player "Dev" in at 0,64,0. */
    public void start() throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        Path world = gameDir.resolve("saves/world");
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Files.createDirectories(world);
        if (MODS.isEmpty()) loadMods();

        server = new MinecraftServer(world);
        level = server.overworld();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));

        player = new ServerPlayer(server, level, "Dev");
        player.setPos(0, 64, 0);
        ClientLevel clientLevel = new ClientLevel(level);
        clientPlayer = new AnimatedLocalPlayer(clientLevel, new ClientPacketListener(player));
        clientPlayer.setId(player.getId());
        clientLevel.addEntity(clientPlayer);
        mc.level = clientLevel;
        mc.player = clientPlayer;
        mc.screen = null;
        InputConstants.HELD.clear();
        sync();
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        sync();
        Out.line("host", "Dev joined the world (entity " + player.getId() + ")");
    }

    /** ServerStoppingEvent; the host takes no more lines. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Out.line("host", "server stopped");
    }

    // ---------------------------------------------------------------- mod loading

    private static void loadMods() throws Exception {
        Bootstrap.bootStrap();
        List<Class<?>> classes = modClasses();
        String modId = tomlModId();
        List<Class<?>> mains = new ArrayList<>();
        for (String name : STAND_IN_MODS) {
            try {
                mains.add(Class.forName(name));
            } catch (ClassNotFoundException absent) {
                // that stand-in is not on the class path
            }
        }
        classes.stream().filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().ifPresentOrElse(mains::add, () -> { throw new IllegalStateException("No @Mod(\"" + modId + "\") class"); });
        for (Class<?> main : mains) {
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(main.getAnnotation(Mod.class).value(), bus);
            ModLoadingContext.get().setActiveContainer(container);
            MODS.add(container);
            // Only a constructor taking the IEventBus alone is looked up. A main class whose
            // constructor also takes its ModContainer or Dist therefore fails here, while FML
            // accepts those parameters too.
            main.getConstructor(IEventBus.class).newInstance(bus);
        }
        ModLoadingContext.get().setActiveContainer(null);
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(Dist.CLIENT)) continue;
            ModContainer owner = mod(sub.modid().isEmpty() ? modId : sub.modid());
            if (owner == null) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? owner.getEventBus() : NeoForge.EVENT_BUS).register(c);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) postModBus(new RegisterEvent(registry.key(), registry));
        postModBus(new RegisterPayloadHandlersEvent());
        postModBus(new EntityAttributeModificationEvent());
        postModBus(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        // No FMLCommonSetupEvent is posted, so listeners for it never run here. In the game it
        // fires before client setup.
        postModBus(new FMLClientSetupEvent());
        postModBus(new RegisterGuiLayersEvent(GUI_LAYERS));
    }

    private static void postModBus(Event event) {
        for (ModContainer c : MODS) c.getEventBus().post(event);
    }

    /** The modId of the first [[mods]] entry of META-INF/neoforge.mods.toml. */
    private static String tomlModId() throws Exception {
        try (var in = GameHost.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only the first [[mods]] entry is matched, so a file that declares several mods
            // yields one mod id here. The game loads every entry of the file.
            Matcher m = Pattern.compile("\\[\\[mods]][^\\[]*?modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            if (!m.find()) throw new IllegalStateException("neoforge.mods.toml names no mod");
            return m.group(1);
        }
    }

    /** Every class in the class-path folder (or jar) that holds neoforge.mods.toml, loaded but not initialised. */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = GameHost.class.getClassLoader();
        URI uri = loader.getResource("META-INF/neoforge.mods.toml").toURI();
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException open) {
                // already open
            }
        }
        Path root = Path.of(uri).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString();
                if (!name.endsWith(".class") || name.endsWith("-info.class")) continue;
                name = name.substring(0, name.length() - 6).replace(p.getFileSystem().getSeparator(), ".");
                // The class is loaded without running its static initialiser. FML finds
                // annotations by scanning class files, without loading the classes.
                classes.add(Class.forName(name, false, loader));
            }
        }
        return classes;
    }

    // ---------------------------------------------------------------- lines

    /** Runs one launcher line; an error prints {@code [error] ...} and the host goes on. */
    public void run(String line) {
        int hash = line.indexOf('#');
        String text = (hash < 0 ? line : line.substring(0, hash)).trim();
        if (text.isEmpty() || stopped) return;
        try {
            dispatch(text.split("\\s+"), text);
            if (!stopped) sync();
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
            Out.line("error", e.getMessage() == null ? e.toString() : e.getMessage());
        } catch (Exception e) {
            Out.line("error", e.toString());
            e.printStackTrace();
        }
    }

    private void dispatch(String[] a, String line) throws Exception {
        if (a[0].startsWith("/")) {
            mc.getConnection().sendCommand(line.substring(1));
            return;
        }
        switch (a[0]) {
            case "give" -> {
                Item item = item(arg(a, 1));
                int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                ItemStack stack = new ItemStack(item, count);
                player.getInventory().add(stack);
                Out.line("give", count + " " + a[1] + (stack.isEmpty() ? "" : " (" + stack.getCount() + " did not fit)"));
            }
            case "equip" -> {
                EquipmentSlot slot = EquipmentSlot.byName(arg(a, 1));
                player.setItemSlot(slot, "empty".equals(arg(a, 2)) ? ItemStack.EMPTY : new ItemStack(item(a[2])));
                Out.line("equip", slot.getName() + ": " + player.getItemBySlot(slot));
            }
            case "select" -> {
                int slot = Integer.parseInt(arg(a, 1));
                if (slot < 0 || slot > 8) throw new IllegalArgumentException("select takes a hotbar slot 0-8");
                player.getInventory().selected = slot;
                Out.line("select", "slot " + slot + ": " + player.getMainHandItem());
            }
            case "use" -> use();
            case "press" -> {
                KeyMapping key = key(arg(a, 1));
                clicked.add(key);
                for (int i = 2; i < a.length; i++) clickModifiers.add(modifier(a[i]));
                Out.line("key", a[1] + (a.length > 2 ? " with " + String.join("+", List.of(a).subList(2, a.length)) : "")
                        + " clicked for the next tick");
            }
            case "hold", "release" -> {
                boolean down = a[0].equals("hold");
                String name = arg(a, 1);
                if (name.equals("shift") || name.equals("ctrl")) {
                    if (down) heldModifiers.add(modifier(name));
                    else heldModifiers.remove(modifier(name));
                    InputConstants.HELD.clear();
                    InputConstants.HELD.addAll(heldModifiers);
                } else {
                    KeyMapping key = key(name);
                    key.setDown(down);
                    if (down) held.add(key);
                    else held.remove(key);
                }
                Out.line("key", name + (down ? " held" : " released"));
            }
            case "scroll" -> {
                double delta = Double.parseDouble(arg(a, 1));
                if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta)).isCanceled()) {
                    Out.line("scroll", delta + " taken by a mod");
                } else {
                    Inventory inv = player.getInventory();
                    inv.selected = Math.floorMod(inv.selected - (int) Math.signum(delta), 9);
                    Out.line("scroll", "hotbar slot " + inv.selected + ": " + player.getMainHandItem());
                }
            }
            case "attack" -> {
                Entity target = entity(arg(a, 1));
                if (clientKey(false)) return;
                // The hand swings before the attack lands. In the game the client sends the attack
                // first and swings afterwards.
                player.swing(InteractionHand.MAIN_HAND);
                player.attack(target);
                Out.line("attack", describe(target));
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                Out.line("tick", n + " tick(s), server tick " + server.getTickCount());
            }
            case "spawn" -> spawn(a);
            case "target" -> {
                if (!(entity(arg(a, 1)) instanceof Mob mob)) throw new IllegalArgumentException(a[1] + " is not a mob");
                Entity target = entity(arg(a, 2));
                mob.setTarget((LivingEntity) target);
                Out.line("target", describe(mob) + " targets " + describe(target));
            }
            case "hurt" -> {
                float amount = Float.parseFloat(arg(a, 1));
                Entity attacker = a.length > 2 ? entity(a[2]) : null;
                DamageSource source = attacker == null ? player.damageSources().generic()
                        : attacker instanceof Player p ? player.damageSources().playerAttack(p)
                        : player.damageSources().mobAttack((LivingEntity) attacker);
                boolean hurt = player.hurt(source, amount);
                Out.line("health", (hurt ? "" : "not hurt, ") + describe(player));
            }
            case "attribute" -> {
                Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute = BuiltInRegistries.ATTRIBUTE
                        .getHolder(ResourceLocation.parse(arg(a, 1)))
                        .orElseThrow(() -> new IllegalArgumentException("unknown attribute " + a[1]));
                AttributeInstance instance = player.getAttribute(attribute);
                if (instance == null) throw new IllegalArgumentException("the player has no " + a[1]);
                instance.setBaseValue(Double.parseDouble(arg(a, 2)));
                Out.line("attribute", a[1] + " = " + instance.getValue());
            }
            case "effect" -> {
                var effect = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(arg(a, 1)))
                        .orElseThrow(() -> new IllegalArgumentException("unknown effect " + a[1]));
                int ticks = (int) (Double.parseDouble(arg(a, 2)) * 20);
                if (!player.addEffect(new MobEffectInstance(effect, ticks, a.length > 3 ? Integer.parseInt(a[3]) : 0)))
                    Out.line("effect", a[1] + " not added (a stronger or longer one is on)");
            }
            case "gamemode" -> {
                String mode = arg(a, 1);
                // Only survival and creative are accepted, though the game also has adventure and
                // spectator.
                if (!mode.equals("survival") && !mode.equals("creative")) throw new IllegalArgumentException("gamemode survival|creative");
                player.setGameMode(GameType.byName(mode));
                Out.line("gamemode", mode);
            }
            case "tp" -> {
                player.setPos(Double.parseDouble(arg(a, 1)), Double.parseDouble(arg(a, 2)), Double.parseDouble(arg(a, 3)));
                Out.line("tp", describe(player));
            }
            case "status" -> status();
            case "hud" -> {
                GuiGraphics graphics = new GuiGraphics(mc.getWindow());
                GUI_LAYERS.forEach((id, layer) -> {
                    Out.line("hud", "layer " + id);
                    // Each layer is drawn once, in registration order, with a fixed partial tick
                    // of 1. The game draws the layers every frame with that frame's partial tick.
                    layer.render(graphics, DeltaTracker.ONE);
                });
            }
            case "config" -> {
                // With several mods offering config screens, the last loaded one opens, and its
                // parent is whatever screen is open, usually none. In the game the user picks the
                // mod from NeoForge's mod list, which becomes the parent.
                ModContainer owner = MODS.stream().filter(c -> c.getCustomExtension(IConfigScreenFactory.class).isPresent())
                        .reduce((x, y) -> y).orElseThrow(() -> new IllegalStateException("no mod has a config screen"));
                mc.setScreen(owner.getCustomExtension(IConfigScreenFactory.class).get().createScreen(owner, mc.screen));
                renderScreen();
            }
            case "button" -> {
                if (mc.screen == null) throw new IllegalStateException("no screen is open");
                String label = line.substring(line.indexOf(' ') + 1).trim().toLowerCase(Locale.ROOT);
                StringJoiner labels = new StringJoiner(", ");
                for (AbstractWidget w : mc.screen.children()) {
                    String text = w.getMessage().getString();
                    labels.add(text);
                    if (text.toLowerCase(Locale.ROOT).startsWith(label)) {
                        Out.line("screen", "press \"" + text + "\"");
                        // The widget is chosen by the start of its label, ignoring case, so
                        // "button do" would press a widget labelled Done. It is clicked at 0,0
                        // whatever its bounds, whereas in the game a click counts only inside the
                        // widget's box.
                        w.onClick(0, 0);
                        renderScreen();
                        return;
                    }
                }
                throw new IllegalArgumentException("no button \"" + label + "\" (buttons: " + labels + ")");
            }
            case "loot" -> {
                LootTable table = new LootTable();
                NeoForge.EVENT_BUS.post(new LootTableLoadEvent(ResourceLocation.parse(arg(a, 1)), table));
                List<String> pools = table.describe();
                if (pools.isEmpty()) Out.line("loot", a[1] + ": nothing added");
                for (String pool : pools) Out.line("loot", a[1] + " " + pool);
            }
            case "quit" -> stop();
            default -> throw new IllegalArgumentException("unknown line: " + line);
        }
    }

    /** Right click: the client's use-key event, then unless cancelled the main-hand item's use on the server. */
    private void use() {
        // Only the main hand is tried, and the item's use is called directly. The game also tries
        // the off hand. On the server it returns PASS for an item on cooldown, and it posts
        // NeoForge's RightClickItem event before the use.
        if (clientKey(true)) return;
        ItemStack stack = player.getMainHandItem();
        InteractionResultHolder<ItemStack> result = stack.use(level, player, InteractionHand.MAIN_HAND);
        if (result.getObject() != stack) player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        if (result.getResult() == InteractionResult.SUCCESS) player.swing(InteractionHand.MAIN_HAND);
        Out.line("use", stack + ": " + result.getResult());
    }

    /** The client's use/attack key event; true when a mod cancelled it (the hand swings if it still asks to). */
    private boolean clientKey(boolean use) {
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(use));
        if (!event.isCanceled()) return false;
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
        Out.line(use ? "use" : "attack", "stopped on the client");
        return true;
    }

    private void spawn(String[] a) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(arg(a, 1)));
        Entity entity = type == null ? null : type.create(level);
        if (entity == null) throw new IllegalArgumentException("cannot spawn " + a[1]);
        entity.setPos(Double.parseDouble(arg(a, 2)), Double.parseDouble(arg(a, 3)), Double.parseDouble(arg(a, 4)));
        for (int i = 5; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            if (kv.length < 2 || !(entity instanceof LivingEntity living)) throw new IllegalArgumentException("bad equipment " + a[i]);
            living.setItemSlot(EquipmentSlot.byName(kv[0]), new ItemStack(item(kv[1])));
        }
        if (!level.addFreshEntity(entity)) {
            Out.line("spawn", a[1] + " was not let in");
            return;
        }
        Out.line("spawn", describe(entity) + " data " + entity.getPersistentData());
    }

    private void status() {
        Out.line("status", describe(player) + (player.isCreative() ? " creative" : " survival"));
        StringJoiner slots = new StringJoiner(", ");
        for (EquipmentSlot s : EquipmentSlot.values()) slots.add(s.getName() + "=" + player.getItemBySlot(s));
        Out.line("status", "slots: " + slots + ", selected " + player.getInventory().selected);
        StringJoiner inv = new StringJoiner(", ");
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.items.size(); i++) if (!inventory.items.get(i).isEmpty()) inv.add(i + ": " + inventory.items.get(i));
        Out.line("status", "inventory: " + inv);
        StringJoiner effects = new StringJoiner(", ");
        for (MobEffectInstance e : player.getActiveEffects()) {
            effects.add(BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()) + " " + e.getDuration() / 20.0 + "s amp " + e.getAmplifier());
        }
        Out.line("status", "effects: " + effects);
        StringJoiner attributes = new StringJoiner(", ");
        for (AttributeInstance i : player.getAttributes().getSyncableAttributes()) {
            attributes.add(BuiltInRegistries.ATTRIBUTE.getKey(i.getAttribute().value()) + "=" + i.getValue());
        }
        Out.line("status", "attributes: " + attributes);
        @SuppressWarnings("unchecked")
        Registry<Object> types = (Registry<Object>) BuiltInRegistries.REGISTRY.get(NeoForgeRegistries.Keys.ATTACHMENT_TYPES.location());
        StringJoiner attachments = new StringJoiner(", ");
        player.attachments.forEach((type, value) -> attachments.add(types.getKey(type) + "=" + value));
        Out.line("status", "attachments: " + attachments);
    }

    private void renderScreen() {
        if (mc.screen != null) mc.screen.render(new GuiGraphics(mc.getWindow()), 0, 0, 1.0F);
    }

    // ---------------------------------------------------------------- ticks

    /** A client tick (keys clicked for it are down during it), then a server tick; the client player follows. */
    private void tick() {
        // Client and server tick one after the other on this one thread. In the game the
        // integrated server ticks on its own thread.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        for (KeyMapping key : clicked) key.setDown(true);
        InputConstants.HELD.addAll(clickModifiers);
        clientPlayer.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        for (KeyMapping key : clicked) if (!held.contains(key)) key.setDown(false);
        clicked.clear();
        clickModifiers.clear();
        InputConstants.HELD.clear();
        InputConstants.HELD.addAll(heldModifiers);
        server.tickServer();
        sync();
    }

    /** Copies the server player's state to the client player, as the server's updates would. */
    private void sync() {
        LocalPlayer c = clientPlayer;
        Inventory from = player.getInventory(), to = c.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i).copy());
        to.selected = from.selected;
        c.removeAllEffects();
        for (MobEffectInstance e : player.getActiveEffects()) c.addEffect(new MobEffectInstance(e));
        c.getAttributes().assignAllValues(player.getAttributes());
        c.attachments.clear();
        c.attachments.putAll(player.attachments);
        c.tickCount = player.tickCount;
        c.setPos(player.getX(), player.getY(), player.getZ());
        c.setDeltaMovement(player.getDeltaMovement());
        c.fallDistance = player.fallDistance;
        boolean wasAlive = !c.isDeadOrDying();
        c.setHealth(player.getHealth());
        if (wasAlive && player.isDeadOrDying()) c.die(c.damageSources().generic());
    }

    // ---------------------------------------------------------------- helpers

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new IllegalArgumentException(a[0] + ": missing argument " + i);
        return a[i];
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("unknown item " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    private Entity entity(String id) {
        if (id.equals("player")) return player;
        Entity e = level.getEntity(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity " + id);
        return e;
    }

    private static KeyMapping key(String name) {
        for (KeyMapping k : KEY_MAPPINGS) if (k.getName().equals(KEY_PREFIX + name) || k.getName().equals(name)) return k;
        throw new IllegalArgumentException("unknown key " + name);
    }

    private static int modifier(String name) {
        return switch (name) {
            case "shift" -> InputConstants.KEY_LSHIFT;
            case "ctrl" -> InputConstants.KEY_LCONTROL;
            default -> throw new IllegalArgumentException("modifier shift|ctrl, not " + name);
        };
    }

    /** The client player as the player animation library's mixin leaves it: an {@link IAnimatedPlayer}. */
    private static final class AnimatedLocalPlayer extends LocalPlayer implements IAnimatedPlayer {
        AnimatedLocalPlayer(ClientLevel level, ClientPacketListener connection) {
            super(level, connection, "Dev");
        }
    }

    private static String describe(Entity e) {
        String health = e instanceof LivingEntity l ? String.format(Locale.ROOT, " health %.1f/%.1f", l.getHealth(), l.getMaxHealth()) : "";
        return String.format(Locale.ROOT, "%s #%d%s at %.2f %.2f %.2f", e.getName().getString(), e.getId(), health, e.getX(), e.getY(), e.getZ());
    }
}
