// Stand-in for GuideMe's Guide: a built guide (id, folder, default namespace), recorded when built.
package guideme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class Guide {
    /**
     * Every built guide is appended to this list, a record GuideMe itself does not expose.
     */
    public static final List<Guide> BUILT = new ArrayList<>();

    private final ResourceLocation id;
    private final String folder;
    private final String defaultNamespace;

    Guide(ResourceLocation id, String folder, String defaultNamespace) {
        this.id = id;
        this.folder = folder;
        this.defaultNamespace = defaultNamespace;
    }

    public static GuideBuilder builder(ResourceLocation id) {
        return new GuideBuilder(id);
    }

    public ResourceLocation getId() {
        return id;
    }

    public String getFolder() {
        return folder;
    }

    public String getDefaultNamespace() {
        return defaultNamespace;
    }
}
