// Stand-in for Applied Energistics 2's network inventory: amounts by key, insert and extract honouring Actionable.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkStorage implements MEStorage {
    private final Map<AEKey, Long> amounts = new LinkedHashMap<>();

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (amount <= 0) {
            return 0;
        }
        if (mode == Actionable.MODULATE) {
            // Stores every positive amount in full; AE2 accepts only what its mounted storage
            // cells have room for.
            amounts.merge(what, amount, Long::sum);
        }
        return amount;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long stored = amounts.getOrDefault(what, 0L);
        long taken = Math.max(0, Math.min(stored, amount));
        if (mode == Actionable.MODULATE && taken > 0) {
            if (stored - taken == 0) {
                amounts.remove(what);
            } else {
                amounts.put(what, stored - taken);
            }
        }
        return taken;
    }
}
