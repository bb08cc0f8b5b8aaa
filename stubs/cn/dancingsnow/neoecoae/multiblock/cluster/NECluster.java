// Stand-in for NeoECOAE's NECluster: the base of a NeoECOAE multiblock cluster.
package cn.dancingsnow.neoecoae.multiblock.cluster;

public abstract class NECluster<C extends NECluster<C>> {
}
