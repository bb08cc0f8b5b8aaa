// Stand-in for Minecraft's MultiPlayerGameMode: records menu button clicks sent to the server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerGameMode {
    public final List<ButtonClick> buttonClicks = new ArrayList<>();

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.add(new ButtonClick(containerId, buttonId));
    }

    public record ButtonClick(int containerId, int buttonId) {
    }
}
