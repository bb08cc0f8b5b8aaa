// Stand-in for FML's ModList: answers which mods are loaded; the property stubhost.mods narrows the list.
package net.neoforged.fml;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class ModList {
    public static final String STAND_IN_MODS = "ae2,curios,mekanism,jei,guideme,advanced_ae,neoecoae,ae2lt,"
            + "data_energistics,appflux,molecularmanipulator,megacells,extendedae,extendedae_plus,ae2cs,ae2omnicells,jdte";
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded;

    private ModList() {
        // Unlike FML, which lists the mods actually found, the set comes from stubhost.mods or the
        // default, and brirotro, minecraft and neoforge are always added.
        loaded = Arrays.stream((System.getProperty("stubhost.mods", STAND_IN_MODS) + ",brirotro,minecraft,neoforge").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toUnmodifiableSet());
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
