// Stand-in for Mekanism's IRadiationManager: whether radiation is on, the baseline and the level at an entity.
package mekanism.api.radiation;

import mekanism.common.lib.radiation.RadiationManager;

import net.minecraft.world.entity.Entity;

public interface IRadiationManager {
    IRadiationManager INSTANCE = new RadiationManager();

    boolean isRadiationEnabled();

    double getRadiationLevel(Entity entity);

    double baselineRadiation();
}
