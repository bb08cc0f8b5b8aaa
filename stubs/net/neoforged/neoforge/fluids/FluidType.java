// Stand-in for NeoForge's FluidType: a fluid kind that entities can be pushed by.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
