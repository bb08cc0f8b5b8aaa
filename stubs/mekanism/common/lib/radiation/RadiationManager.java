// Stand-in for Mekanism's RadiationManager: radiation on, and every entity at the baseline level (the host has no radiation sources).
package mekanism.common.lib.radiation;

import mekanism.api.radiation.IRadiationManager;

import net.minecraft.world.entity.Entity;

public class RadiationManager implements IRadiationManager {
    private static final double BASELINE = 0.0000001;

    @Override
    public boolean isRadiationEnabled() {
        return true;
    }

    @Override
    public double getRadiationLevel(Entity entity) {
        return BASELINE;
    }

    @Override
    public double baselineRadiation() {
        return BASELINE;
    }
}
