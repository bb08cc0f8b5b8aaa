package com.brirotro.brirotro;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Concrete CPU binding: the CPU's dimension and position, its owner, and a binding epoch
 * (defaults to 0 when absent).
 */
public record CpuBinding(ResourceKey<Level> dimension, BlockPos pos, UUID owner, int epoch)
{
	/**
	 * Epoch is optional when decoding, and data without it reads as epoch 0. The owner is encoded
	 * as a UUID string.
	 */
	public static final Codec<CpuBinding> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(CpuBinding::dimension),
			BlockPos.CODEC.fieldOf("pos").forGetter(CpuBinding::pos),
			UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(CpuBinding::owner),
			Codec.INT.optionalFieldOf("epoch", 0).forGetter(CpuBinding::epoch)).apply(instance, CpuBinding::new));
}
