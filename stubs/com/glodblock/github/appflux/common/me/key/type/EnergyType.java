// Stand-in for AppliedFlux's EnergyType: the kinds of energy stored in an ME network.
package com.glodblock.github.appflux.common.me.key.type;

public enum EnergyType {
    FE
}
