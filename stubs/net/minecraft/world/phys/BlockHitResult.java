// Stand-in for Minecraft's BlockHitResult: a ray's block hit (or miss) at a point.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    private final boolean miss;

    private BlockHitResult(Vec3 location, boolean miss) {
        super(location);
        this.miss = miss;
    }

    public static BlockHitResult hit(Vec3 location) {
        return new BlockHitResult(location, false);
    }

    public static BlockHitResult miss(Vec3 location) {
        return new BlockHitResult(location, true);
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
