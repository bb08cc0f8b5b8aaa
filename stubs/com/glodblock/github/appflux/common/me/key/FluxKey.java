// Stand-in for AppliedFlux's FluxKey: energy of one type as an ME storage key, equal by type.
package com.glodblock.github.appflux.common.me.key;

import appeng.api.stacks.AEKey;

import com.glodblock.github.appflux.common.me.key.type.EnergyType;

public final class FluxKey extends AEKey {
    private final EnergyType type;

    private FluxKey(EnergyType type) {
        this.type = type;
    }

    public static FluxKey of(EnergyType type) {
        return new FluxKey(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluxKey other && type == other.type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return "FluxKey[" + type + "]";
    }
}
