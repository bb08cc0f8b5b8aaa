/*
 * Exposes the Trinity virtual cpu constructor as a static factory, which the runtime mixin uses to
 * create solving workers for a partition.
 */
package com.brirotro.brirotro.mixin;

import com.fish_dan_.data_energistics.blockentity.trinity.TrinityDataCoreBlockEntity;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreCraftingRuntime;
import com.fish_dan_.data_energistics.common.crafting.trinity.execution.cpu.TrinityDataCoreVirtualCpu;
import com.fish_dan_.data_energistics.common.crafting.trinity.profile.TrinityDataCoreCpuPartitionProfile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(
        value = TrinityDataCoreVirtualCpu.class,
        remap = false)
public interface TrinityVirtualCpuFactory {
    @Invoker("<init>")
    static TrinityDataCoreVirtualCpu aud$create(
            TrinityDataCoreBlockEntity host,
            TrinityDataCoreCraftingRuntime runtime,
            TrinityDataCoreCpuPartitionProfile profile) {
        // Mixin replaces this body with the constructor call, so reaching it means the invoker was
        // not applied.
        throw new AssertionError();
    }
}
