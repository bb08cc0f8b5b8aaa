// Stand-in for Mekanism's IRadiationEntity: the radiation dose an entity carries.
package mekanism.api.radiation.capability;

public interface IRadiationEntity {
    double getRadiation();

    void set(double radiation);
}
