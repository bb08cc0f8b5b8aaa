// Stand-in for NeoForge's AddPackFindersEvent: mod-bus event that collects built-in resource packs for one pack type.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<PackFinder> packFinders = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay,
            PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        // Records the call even when packType differs from the event's, whereas NeoForge adds a
        // pack only for the matching type.
        packFinders.add(new PackFinder(packLocation, packType, packNameDisplay, packSource, alwaysActive, packPosition));
    }

    public List<PackFinder> getPackFinders() {
        return packFinders;
    }

    public record PackFinder(ResourceLocation location, PackType packType, Component name, PackSource source,
            boolean alwaysActive, Pack.Position position) {
    }
}
