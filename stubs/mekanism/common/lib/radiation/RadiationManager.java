// Stand-in for Mekanism's RadiationManager: a switch, a baseline and radiation levels per entity set by the host.
package mekanism.common.lib.radiation;

import java.util.Map;
import java.util.WeakHashMap;

import mekanism.api.radiation.IRadiationManager;

import net.minecraft.world.entity.Entity;

public class RadiationManager implements IRadiationManager {
    private final Map<Entity, Double> levels = new WeakHashMap<>();
    private boolean enabled = true;
    private double baseline = 0.0000001;

    @Override
    public boolean isRadiationEnabled() {
        return enabled;
    }

    @Override
    public double getRadiationLevel(Entity entity) {
        return levels.getOrDefault(entity, baseline);
    }

    @Override
    public double baselineRadiation() {
        return baseline;
    }
}
