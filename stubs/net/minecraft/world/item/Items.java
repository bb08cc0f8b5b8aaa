// Stand-in for Minecraft's Items: the vanilla items the mod names (the host registers them under minecraft ids).
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item WATER_BUCKET = new Item(new Item.Properties().stacksTo(1));
    public static final Item SNOW_BLOCK = new Item(new Item.Properties());
    public static final Item ICE = new Item(new Item.Properties());
    public static final Item PACKED_ICE = new Item(new Item.Properties());
    public static final Item BLUE_ICE = new Item(new Item.Properties());

    private Items() {
    }
}
