// Stand-in for Curios's CuriosApi: each living entity's Curios inventory.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.CuriosItemHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Inventories are held weakly per entity, and lookup stays empty until createCuriosInventory runs
 * for it.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(INVENTORIES.get(entity));
    }

    public static CuriosItemHandler createCuriosInventory(LivingEntity entity) {
        CuriosItemHandler handler = new CuriosItemHandler();
        INVENTORIES.put(entity, handler);
        return handler;
    }
}
