/*
 * Registers the mod's items, sound, creative tab, data components, player attachments and menu
 * through deferred registers, which the constructor attaches to the mod event bus along with
 * capability, payload and creative-tab listeners. Optional cards are registered only when their
 * matching mod is loaded at class initialization, and their fields stay null otherwise. The card
 * lists are built from the same flags, so those nulls never enter them. A terminal stack keeps its
 * installed cards in the UPGRADE_CARDS component, which readUpgradeCards and writeUpgradeCards
 * convert to and from a 54-slot list. Static field order matters here: each list, helper and tab
 * uses fields declared above it.
 */
package com.brirotro.brirotro;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

@Mod(BriroTro.MODID)
public class BriroTro {

    public static final String MODID = "brirotro";
    public static final String MOD_ID = MODID;

    /**
     * These flags are read once, when the class initializes. Each one gates both an optional
     * item's registration and its entry in buildUpgradeCardItems, so the two places must change
     * together or List.copyOf will meet a null.
     */
    public static final boolean HAS_EXTENDEDAE_PLUS = ModList.get().isLoaded("extendedae_plus");
    public static final boolean HAS_EXTENDEDAE = ModList.get().isLoaded("extendedae");
    public static final boolean HAS_ADVANCED_AE = ModList.get().isLoaded("advanced_ae");
    public static final boolean HAS_AE2CS = ModList.get().isLoaded("ae2cs");
    public static final boolean HAS_CURIOS = ModList.get().isLoaded("curios");
    public static final boolean HAS_MEGACELLS = ModList.get().isLoaded("megacells");
    public static final boolean HAS_NEOECOAE = ModList.get().isLoaded("neoecoae");
    public static final boolean HAS_AE2LT = ModList.get().isLoaded("ae2lt");
    public static final boolean HAS_AE2OMNICELLS = ModList.get().isLoaded("ae2omnicells");
    public static final boolean HAS_DATA_ENERGISTICS = ModList.get().isLoaded("data_energistics");
    public static final boolean HAS_APPFLUX = ModList.get().isLoaded("appflux");
    public static final boolean HAS_GUIDEME = ModList.get().isLoaded("guideme");

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /**
     * One sound event is registered. Its id, brirotro:tab_kill, matches its registry name, and it
     * uses a variable range rather than a fixed one.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, MODID);

    public static final DeferredHolder<SoundEvent, SoundEvent> TAB_KILL =
            SOUNDS.register("tab_kill", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(MODID, "tab_kill")));

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, MODID);

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, MODID);

    /**
     * A Boolean attachment that defaults to false and syncs with only the BOOL codec. The
     * attachments from SOLVING_HUD onward instead pass a recipient predicate.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> DARK_VISION_ACTIVE =
            ATTACHMENTS.register("dark_vision_active",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL)
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> PIGMEE_ON_HEAD =
            ATTACHMENTS.register("pigmee_on_head",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL)
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> HYPER_PIGMEE_ON_HEAD =
            ATTACHMENTS.register("hyper_pigmee_on_head",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL)
                            .build());

    /**
     * The predicate holder == recipient is true only when the receiving player is the one holding
     * the attachment. So this HUD state goes only to its owner and not to nearby players. IDLE is
     * the value before anything is set.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SolvingHudState>> SOLVING_HUD =
            ATTACHMENTS.register("solving_hud",
                    () -> AttachmentType.builder(() -> SolvingHudState.IDLE)
                            .sync((holder, recipient) -> holder == recipient, SolvingHudState.STREAM_CODEC)
                            .build());

    /**
     * Uses the same owner-only sync as SOLVING_HUD, with false as the default.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> REALITY_INTERVENTION_READY =
            ATTACHMENTS.register("reality_intervention_ready",
                    () -> AttachmentType.builder(() -> false)
                            .sync((holder, recipient) -> holder == recipient, ByteBufCodecs.BOOL)
                            .build());

    /**
     * Defaults to 0 and is sent as a VAR_INT to the owning player only.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> REALITY_INTERVENTION_RANGE =
            ATTACHMENTS.register("reality_intervention_range",
                    () -> AttachmentType.builder(() -> 0)
                            .sync((holder, recipient) -> holder == recipient, ByteBufCodecs.VAR_INT)
                            .build());

    /**
     * Another owner-only Boolean, false until set.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> NOSLOW_ACTIVE =
            ATTACHMENTS.register("noslow_active",
                    () -> AttachmentType.builder(() -> false)
                            .sync((holder, recipient) -> holder == recipient, ByteBufCodecs.BOOL)
                            .build());

    /**
     * Starts from RealityInterventionHudState.EMPTY and is synced to the owner with that type's
     * own stream codec.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<RealityInterventionHudState>> REALITY_INTERVENTION_TARGETS =
            ATTACHMENTS.register("reality_intervention_targets",
                    () -> AttachmentType.builder(() -> RealityInterventionHudState.EMPTY)
                            .sync((holder, recipient) -> holder == recipient, RealityInterventionHudState.STREAM_CODEC)
                            .build());

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MODID);

    /**
     * The three non-card items. BASE_ITEMS lists them first in ALL_ITEMS.
     */
    public static final DeferredItem<Item> DEFENSE_PROCESSOR =
            ITEMS.registerSimpleItem("defense_processor");

    /**
     * fireResistant is set on a fresh Properties, and the stack size is left at its default.
     */
    public static final DeferredItem<Item> ECHO_INGOT =
            ITEMS.registerSimpleItem("echo_ingot", new Item.Properties().fireResistant());

    /**
     * This is the only item given the energy capability in registerCapabilities.
     */
    public static final DeferredItem<Item> DEFENSE_TERMINAL =
            ITEMS.registerItem("defense_terminal", DefenseTerminalItem::new);

    public static final DeferredItem<Item> DEFENSE_UPGRADE =
            ITEMS.registerSimpleItem("defense_upgrade");

    /**
     * cardProperties limits a stack to 1 and builds new Properties on each call. This is why
     * chaining fireResistant for FLAME_UPGRADE does not affect other cards.
     */
    public static final DeferredItem<Item> COMPUTATION_UPGRADE =
            ITEMS.registerSimpleItem("computation_upgrade", cardProperties());

    /**
     * This is null unless HAS_APPFLUX is set, so any code that calls get() on it must check the
     * flag first.
     */
    public static final DeferredItem<Item> FE_COMPUTATION_UPGRADE =
            registerOptionalItem("fe_computation_upgrade", HAS_APPFLUX);

    public static final DeferredItem<Item> DATA_UPGRADE =
            ITEMS.registerSimpleItem("data_upgrade", cardProperties());

    /**
     * Both this card and BUDGET_UPGRADE depend on HAS_EXTENDEDAE_PLUS, and buildUpgradeCardItems
     * adds them as a pair.
     */
    public static final DeferredItem<Item> INTERCEPTION_UPGRADE =
            registerOptionalItem("interception_upgrade", HAS_EXTENDEDAE_PLUS);

    public static final DeferredItem<Item> BUDGET_UPGRADE =
            registerOptionalItem("budget_upgrade", HAS_EXTENDEDAE_PLUS);

    public static final DeferredItem<Item> FLAME_UPGRADE =
            ITEMS.registerSimpleItem("flame_upgrade", cardProperties().fireResistant());

    public static final DeferredItem<Item> PROJECTILE_UPGRADE =
            ITEMS.registerSimpleItem("projectile_upgrade", cardProperties());

    public static final DeferredItem<Item> COOLING_UPGRADE =
            ITEMS.registerItem("cooling_upgrade", CoolingUpgradeItem::new, cardProperties());

    public static final DeferredItem<Item> FROST_UPGRADE =
            ITEMS.registerItem("frost_upgrade", FrostUpgradeItem::new, cardProperties());

    public static final DeferredItem<Item> REALITY_INTERVENTION_UPGRADE =
            ITEMS.registerSimpleItem("reality_intervention_upgrade", cardProperties());

    public static final DeferredItem<Item> INTERFERENCE_RANGE_UPGRADE =
            ITEMS.registerSimpleItem("interference_range_upgrade", cardProperties());

    /**
     * This card does not use cardProperties. It stacks to 64, while the other cards stack to 1.
     */
    public static final DeferredItem<Item> INTERFERENCE_CONTAGION_UPGRADE =
            ITEMS.registerSimpleItem("interference_contagion_upgrade",
                    new Item.Properties().stacksTo(64));

    public static final DeferredItem<Item> INVISIBILITY_UPGRADE =
            ITEMS.registerItem("invisibility_upgrade", InvisibilityUpgradeItem::new, cardProperties());

    /**
     * The registry path is "upgrade", not "roll_upgrade", so the item id differs from the field
     * name. Renaming the path changes the id stored in saved stacks.
     */
    public static final DeferredItem<Item> ROLL_UPGRADE =
            ITEMS.registerItem("upgrade", HiddenNameUpgradeItem::new, cardProperties());

    public static final DeferredItem<Item> NOSLOW_UPGRADE =
            ITEMS.registerSimpleItem("noslow_upgrade", cardProperties());

    /**
     * This uses an inline ternary instead of registerOptionalItem because it needs its own item
     * class. It is null when HAS_DATA_ENERGISTICS is false.
     */
    public static final DeferredItem<Item> DIGITAL_UPGRADE = HAS_DATA_ENERGISTICS
            ? ITEMS.registerItem("digital_upgrade", DigitalUpgradeItem::new, cardProperties()) : null;

    public static final DeferredItem<Item> EXTENSION_UPGRADE =
            registerOptionalItem("extension_upgrade", HAS_EXTENDEDAE);

    public static final DeferredItem<Item> PURIFICATION_UPGRADE =
            registerOptionalItem("purification_upgrade", HAS_AE2CS);

    public static final DeferredItem<Item> SETTLEMENT_UPGRADE =
            registerOptionalItem("settlement_upgrade", HAS_ADVANCED_AE);

    public static final DeferredItem<Item> EXPLOSION_UPGRADE =
            ITEMS.registerSimpleItem("explosion_upgrade", cardProperties());

    public static final DeferredItem<Item> DARK_UPGRADE =
            ITEMS.registerSimpleItem("dark_upgrade", cardProperties());

    public static final DeferredItem<Item> LAODA_UPGRADE =
            ITEMS.registerItem("laoda_upgrade", LaodaUpgradeItem::new, cardProperties());

    public static final DeferredItem<Item> MEGA_DATA_UPGRADE =
            registerOptionalItem("mega_data_upgrade", HAS_MEGACELLS);

    /**
     * This is also registered conditionally through a custom class, with a stack size of 8 instead
     * of the card default of 1.
     */
    public static final DeferredItem<Item> ECO_COMPUTATION_UPGRADE = HAS_NEOECOAE
            ? ITEMS.registerItem("eco_computation_upgrade", EcoComputationUpgradeItem::new, new Item.Properties().stacksTo(8)) : null;

    /**
     * This card is fire resistant and has a custom class. It is null when HAS_AE2LT is false.
     */
    public static final DeferredItem<Item> OVERLOAD_UPGRADE = HAS_AE2LT
            ? ITEMS.registerItem("overload_upgrade", OverloadUpgradeItem::new, cardProperties().fireResistant()) : null;

    public static final DeferredItem<Item> OMNI_UPGRADE = registerOptionalItem("omni_upgrade", HAS_AE2OMNICELLS);

    /**
     * Only a persistent codec is given here. The energy and card components below add a network
     * codec as well.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CpuBinding>> BINDING =
            COMPONENTS.register("binding", () -> DataComponentType.<CpuBinding>builder()
                    .persistent(CpuBinding.CODEC)
                    .build());

    /**
     * The range codec bounds the saved value, so a negative number fails to decode. Each of the
     * energy components below has its own upper bound: 7, 15, 159 and 99999.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY =
            COMPONENTS.register("energy", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, Integer.MAX_VALUE))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY_REMAINDER =
            COMPONENTS.register("energy_remainder", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, 7))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY_FRACTION =
            COMPONENTS.register("energy_fraction", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, 15))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    /**
     * The optional codecs let this component hold ItemStack.EMPTY without failing to encode.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemStack>> UPGRADE =
            COMPONENTS.register("upgrade", () -> DataComponentType.<ItemStack>builder()
                    .persistent(ItemStack.OPTIONAL_CODEC)
                    .networkSynchronized(ItemStack.OPTIONAL_STREAM_CODEC)
                    .build());

    /**
     * The bay is split into 2 pages of 27 slots. readUpgradeCards sizes its list with
     * UPGRADE_BAY_SLOTS, not with this product.
     */
    public static final int UPGRADE_SLOTS_PER_PAGE = 27;
    public static final int UPGRADE_PAGES = 2;
    /**
     * Must equal UPGRADE_SLOTS_PER_PAGE * UPGRADE_PAGES: 27 * 2 = 54.
     */
    public static final int UPGRADE_BAY_SLOTS = 54;

    /**
     * This value is stored in the range 0 to 159 and synced as a VAR_INT.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY_FINE_FRACTION =
            COMPONENTS.register("energy_fine_fraction", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, 159))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY_PRECISE_FRACTION =
            COMPONENTS.register("energy_precise_fraction", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, 99999))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    /**
     * Installed cards are stored here as container contents. It is read and written only through
     * the two helpers below.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> UPGRADE_CARDS =
            COMPONENTS.register("upgrade_cards", () -> DataComponentType.<ItemContainerContents>builder()
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC)
                    .build());

    /**
     * The menu is built through SolvingStatusMenu::new and needs no feature flags beyond the
     * defaults.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SolvingStatusMenu>> SOLVING_STATUS_MENU =
            MENUS.register("solving_status", () -> new MenuType<>(SolvingStatusMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * These three fields are already set when this line runs because they are declared above it.
     */
    private static final List<DeferredItem<Item>> BASE_ITEMS = List.of(DEFENSE_PROCESSOR, ECHO_INGOT, DEFENSE_TERMINAL);

    /**
     * UPGRADE_CARD_ITEMS must be built before ALL_ITEMS, which copies it. The order of the
     * declarations is what ensures this.
     */
    public static final List<DeferredItem<Item>> UPGRADE_CARD_ITEMS = buildUpgradeCardItems();

    public static final List<DeferredItem<Item>> ALL_ITEMS = buildAllItems();

    /**
     * The tab icon is the defense processor. The tab lists ALL_ITEMS in order: the base items
     * first, then the cards in build order.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.brirotro"))
                    .icon(() -> new ItemStack(DEFENSE_PROCESSOR.get()))
                    .displayItems((parameters, output) ->
                            ALL_ITEMS.forEach(item -> output.accept(item.get())))
                    .build());

    private static Item.Properties cardProperties() {
        return new Item.Properties().stacksTo(1);
    }

    /**
     * Returns null when the mod is absent, so registration and list membership both follow the
     * same flag.
     */
    private static DeferredItem<Item> registerOptionalItem(String name, boolean modPresent) {
        return modPresent ? ITEMS.registerSimpleItem(name, cardProperties()) : null;
    }

    /**
     * Always returns a new list of 54 slots. If the terminal has no UPGRADE_CARDS component, all
     * 54 stay ItemStack.EMPTY. Otherwise copyInto fills them from the stored contents. Editing the
     * returned list does not change the stack until writeUpgradeCards is called.
     */
    public static NonNullList<ItemStack> readUpgradeCards(ItemStack terminal) {
        var cards = NonNullList.withSize(UPGRADE_BAY_SLOTS, ItemStack.EMPTY);
        ItemContainerContents contents = terminal.get(UPGRADE_CARDS.get());
        if (contents != null) {
            contents.copyInto(cards);
        }
        return cards;
    }

    public static void writeUpgradeCards(ItemStack terminal, List<ItemStack> cards) {
        // fromItems builds the stored form from the caller's list. The caller usually gets that
        // list from readUpgradeCards and then edits it.
        ItemContainerContents contents = ItemContainerContents.fromItems(cards);
        // When the contents report zero slots, the component is removed rather than stored empty.
        // This leaves the stack the same as a terminal that never had cards.
        if (contents.getSlots() == 0) {
            terminal.remove(UPGRADE_CARDS.get());
        } else {
            terminal.set(UPGRADE_CARDS.get(), contents);
        }
        // A new TerminalEnergy is built over the same stack, and its trimToCapacity runs after
        // every write, including the removal case.
        new TerminalEnergy(terminal).trimToCapacity();
    }

    /**
     * The order of the adds sets the order in the creative tab and in ALL_ITEMS. Each optional
     * card is added only under the flag that registered it. List.copyOf rejects null elements, so
     * a mismatch between a flag and its field fails at class initialization.
     */
    private static List<DeferredItem<Item>> buildUpgradeCardItems() {
        List<DeferredItem<Item>> cards = new ArrayList<>();
        cards.add(DEFENSE_UPGRADE);
        cards.add(COMPUTATION_UPGRADE);
        if (HAS_APPFLUX) cards.add(FE_COMPUTATION_UPGRADE);
        cards.add(DATA_UPGRADE);
        if (HAS_EXTENDEDAE_PLUS) {
            cards.add(INTERCEPTION_UPGRADE);
            cards.add(BUDGET_UPGRADE);
        }
        cards.add(FLAME_UPGRADE);
        cards.add(PROJECTILE_UPGRADE);
        cards.add(COOLING_UPGRADE);
        cards.add(FROST_UPGRADE);
        cards.add(REALITY_INTERVENTION_UPGRADE);
        cards.add(INTERFERENCE_RANGE_UPGRADE);
        cards.add(INTERFERENCE_CONTAGION_UPGRADE);
        cards.add(INVISIBILITY_UPGRADE);
        cards.add(ROLL_UPGRADE);
        cards.add(NOSLOW_UPGRADE);
        if (HAS_DATA_ENERGISTICS) cards.add(DIGITAL_UPGRADE);
        if (HAS_EXTENDEDAE) cards.add(EXTENSION_UPGRADE);
        if (HAS_AE2CS) cards.add(PURIFICATION_UPGRADE);
        if (HAS_ADVANCED_AE) cards.add(SETTLEMENT_UPGRADE);
        cards.add(EXPLOSION_UPGRADE);
        cards.add(DARK_UPGRADE);
        cards.add(LAODA_UPGRADE);
        if (HAS_MEGACELLS) cards.add(MEGA_DATA_UPGRADE);
        if (HAS_NEOECOAE) cards.add(ECO_COMPUTATION_UPGRADE);
        if (HAS_AE2LT) cards.add(OVERLOAD_UPGRADE);
        if (HAS_AE2OMNICELLS) cards.add(OMNI_UPGRADE);
        return List.copyOf(cards);
    }

    public static boolean isUpgradeCard(ItemStack stack) {
        // A linear scan over the card list. An empty stack matches no card, so it returns false.
        for (DeferredItem<Item> card : UPGRADE_CARD_ITEMS) {
            if (stack.is(card.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a card can be installed: any upgrade card other than the defense upgrade,
     * or a single-slot card.
     */
    public static boolean isInstallableCard(ItemStack stack) {
        return (isUpgradeCard(stack) && !stack.is(DEFENSE_UPGRADE.get()))
                || TerminalLimits.isSingleSlotCard(stack);
    }

    private static List<DeferredItem<Item>> buildAllItems() {
        // Starts from the base items so they come before every card.
        List<DeferredItem<Item>> all = new ArrayList<>(BASE_ITEMS);
        all.addAll(UPGRADE_CARD_ITEMS);
        return List.copyOf(all);
    }

    public BriroTro(IEventBus modEventBus) {
        // Each deferred register must be attached to the bus here, or its entries are never
        // created and get() on their holders fails.
        ITEMS.register(modEventBus);
        SOUNDS.register(modEventBus);
        TABS.register(modEventBus);
        COMPONENTS.register(modEventBus);
        MENUS.register(modEventBus);
        ATTACHMENTS.register(modEventBus);
        // These three listeners run on the mod bus, alongside the registry events above.
        modEventBus.addListener(this::addToCreativeTabs);
        modEventBus.addListener(this::registerPayloads);
        modEventBus.addListener(this::registerCapabilities);
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // A new TerminalEnergy wrapper is built over the queried stack each time the capability is
        // requested, and only for defense terminals.
        event.registerItem(Capabilities.EnergyStorage.ITEM,
                (stack, context) -> new TerminalEnergy(stack), DEFENSE_TERMINAL.get());
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads use protocol version "1" and are handled only on the server. enqueueWork
        // moves the handler onto the main thread before it touches the player.
        event.registrar("1")
                .playToServer(OpenTerminalPayload.TYPE, OpenTerminalPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            // The payload's fields are not read here. The server picks the
                            // terminal itself through findTerminalForShortcut and passes the
                            // result to TerminalMenus.open.
                            if (context.player() instanceof ServerPlayer serverPlayer) {
                                TerminalMenus.open(serverPlayer,
                                        TerminalMenus.findTerminalForShortcut(serverPlayer));
                            }
                        }));
        // A second registrar with the same version "1". Here the handler does use the payload,
        // passing its targetId and lockedHealth to RealityInterventionHandler.start for a server
        // player.
        event.registrar("1")
                .playToServer(StartRealityInterventionPayload.TYPE, StartRealityInterventionPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer serverPlayer) {
                                RealityInterventionHandler.start(serverPlayer, payload.targetId(), payload.lockedHealth());
                            }
                        }));
    }

    private void addToCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The key is compared by identity. Only the vanilla ingredients tab receives the items, in
        // ALL_ITEMS order, in addition to the mod's own MAIN_TAB.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            ALL_ITEMS.forEach(item -> event.accept(item.get()));
        }
    }
}
