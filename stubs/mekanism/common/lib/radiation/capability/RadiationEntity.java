// Stand-in for Mekanism's RadiationEntity: an entity's dose, raised by radiate and checked each update.
package mekanism.common.lib.radiation.capability;

import mekanism.api.radiation.IRadiationManager;
import mekanism.api.radiation.capability.IRadiationEntity;

import net.minecraft.world.entity.LivingEntity;

public class RadiationEntity implements IRadiationEntity {
    private final LivingEntity entity;
    private double radiation;
    private int sicknessUpdates;

    public RadiationEntity(LivingEntity entity) {
        this.entity = entity;
        this.radiation = IRadiationManager.INSTANCE.baselineRadiation();
    }

    @Override
    public double getRadiation() {
        return radiation;
    }

    @Override
    public void set(double radiation) {
        this.radiation = Math.max(IRadiationManager.INSTANCE.baselineRadiation(), radiation);
    }

    public void radiate(double magnitude) {
        radiation += magnitude;
    }

    /**
     * Only counts updates above baseline, whereas Mekanism's update can also hurt the entity.
     */
    public void update() {
        if (radiation > IRadiationManager.INSTANCE.baselineRadiation()) {
            sicknessUpdates++;
        }
    }

    public int getSicknessUpdates() {
        return sicknessUpdates;
    }
}
