// Stand-in for Applied Energistics 2's IActionSource: who performs a network action.
package appeng.api.networking.security;

import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    static IActionSource ofPlayer(Player player) {
        return new PlayerSource(player);
    }

    record PlayerSource(Player player) implements IActionSource {
    }
}
