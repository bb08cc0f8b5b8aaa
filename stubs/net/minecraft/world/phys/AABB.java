// Stand-in for Minecraft's AABB: an axis-aligned box with inflate, sweep, containment and segment clip.
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB inflate(double ax, double ay, double az) {
        return new AABB(minX - ax, minY - ay, minZ - az, maxX + ax, maxY + ay, maxZ + az);
    }

    public AABB expandTowards(Vec3 v) {
        return expandTowards(v.x, v.y, v.z);
    }

    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    public boolean contains(Vec3 v) {
        return contains(v.x, v.y, v.z);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0D);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0D);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0D);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Starting inside the box yields the start point here; Minecraft's clip returns empty then, as
     * it tests entry faces only.
     */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] range = {0.0D, 1.0D};
        if (!slab(from.x, to.x - from.x, minX, maxX, range)
                || !slab(from.y, to.y - from.y, minY, maxY, range)
                || !slab(from.z, to.z - from.z, minZ, maxZ, range)) {
            return Optional.empty();
        }
        return Optional.of(from.add(to.subtract(from).scale(range[0])));
    }

    private static boolean slab(double start, double delta, double min, double max, double[] range) {
        if (Math.abs(delta) < 1.0E-9D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        range[0] = Math.max(range[0], Math.min(t1, t2));
        range[1] = Math.min(range[1], Math.max(t1, t2));
        return range[0] <= range[1];
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
