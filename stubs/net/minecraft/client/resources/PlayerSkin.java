// Stand-in for Minecraft's PlayerSkin: the player model variants.
package net.minecraft.client.resources;

public class PlayerSkin {
    public enum Model {
        SLIM
    }
}
