// Stand-in for Minecraft's Options: the client settings the mod reads (hideGui, fov).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
