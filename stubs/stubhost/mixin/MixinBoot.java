// Stand-in for the part of NeoForge's loader that applies the mod's mixin config to classes as they load.
package stubhost.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinBoot {
    public static final String CONFIG = "brirotro.mixins.json";
    static final ClassLoader LOADER = MixinBoot.class.getClassLoader();
    /** Mixin's errors and the transformer's failures; the boot fails when any are kept. */
    public static final List<String> ERRORS = new CopyOnWriteArrayList<>();
    private static IMixinTransformer transformer;

    private MixinBoot() {}

    /** Applies the config to every class loaded from now on; fails if a mixin did not apply. */
    public static synchronized void boot(MixinEnvironment.Side side) {
        if (transformer != null) {
            return;
        }
        Instrumentation instrumentation = ByteBuddyAgent.install();
        Set<String> loadedBefore = new HashSet<>();
        for (Class<?> type : instrumentation.getAllLoadedClasses()) {
            loadedBefore.add(type.getName());
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(side);
        Mixins.addConfiguration(CONFIG);
        Config config = Mixins.getConfigs().stream().filter(c -> c.getName().equals(CONFIG)).findFirst().orElse(null);
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        transformer = HostMixinService.transformerFactory.createTransformer();
        instrumentation.addTransformer(new Transformer());
        // Mixin selects the configs (taking them out of Mixins.getConfigs()) on the first class it
        // transforms; then the audit loads every target, so a mixin that does not apply fails here.
        transform(MixinBoot.class.getName());
        if (config == null || Mixins.getConfigs().contains(config)) {
            ERRORS.add(CONFIG + " was not read or not selected");
        } else {
            for (String target : config.getConfig().getTargets()) {
                if (loadedBefore.contains(target)) {
                    ERRORS.add(target + " was loaded before the mixins");
                }
            }
        }
        transformer.audit(MixinEnvironment.getCurrentEnvironment());
        if (!ERRORS.isEmpty()) {
            throw new IllegalStateException("Mixins failed to apply:\n" + String.join("\n", ERRORS));
        }
    }

    private static void transform(String name) {
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            transformer.transformClassBytes(name, name, in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader != LOADER || redefined != null || name == null || name.startsWith("stubhost/mixin/")
                    || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")) {
                return null;
            }
            String dotted = name.replace('/', '.');
            try {
                byte[] result = transformer.transformClassBytes(dotted, dotted, bytes);
                return result == bytes ? null : result;
            } catch (Throwable e) {
                ERRORS.add(dotted + ": " + e);
                e.printStackTrace();
                return null;
            }
        }
    }
}
