// Stand-in for GuideMe's GuideBuilder: collects a guide's settings and records the built guide.
package guideme;

import net.minecraft.resources.ResourceLocation;

public class GuideBuilder {
    private final ResourceLocation id;
    private String folder;
    private String defaultNamespace;

    GuideBuilder(ResourceLocation id) {
        this.id = id;
        this.folder = id.getPath();
        this.defaultNamespace = id.getNamespace();
    }

    public GuideBuilder folder(String folder) {
        this.folder = folder;
        return this;
    }

    public GuideBuilder defaultNamespace(String defaultNamespace) {
        this.defaultNamespace = defaultNamespace;
        return this;
    }

    public Guide build() {
        Guide guide = new Guide(id, folder, defaultNamespace);
        Guide.BUILT.add(guide);
        return guide;
    }
}
