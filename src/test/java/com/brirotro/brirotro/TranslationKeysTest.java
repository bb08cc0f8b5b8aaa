/*
 * Checks that every translation key the mod uses has an en_us entry, and that every registered mod
 * item has a name and an item model. Used keys come from regex scans of the main Java sources and
 * from the key mappings the mod registers. Lang keys come from a regex scan of the en_us JSON, not
 * from a JSON parse. Removing the lang keys from the used keys must leave an empty set.
 */
package com.brirotro.brirotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.junit.jupiter.api.Test;
import stubhost.Launcher;

class TranslationKeysTest {
    /**
     * Matches every quoted string that is followed by a colon; in the lang file, these are its
     * keys.
     */
    private static final Pattern LANG_KEY = Pattern.compile("\"([^\"]+)\"\\s*:");
    /**
     * Captures the first string literal passed to a translatable(...) call.
     */
    private static final Pattern TRANSLATABLE = Pattern.compile("translatable\\(\\s*\"([^\"]+)\"");
    /**
     * Catches key-shaped literals used elsewhere in the sources, such as message.brirotro.x, plus
     * the itemGroup.brirotro key.
     */
    private static final Pattern MOD_KEY = Pattern.compile("\"([a-zA-Z]+\\.brirotro\\.[\\w.]+|itemGroup\\.brirotro)\"");

    private static String resource(String path) throws IOException {
        try (InputStream in = TranslationKeysTest.class.getResourceAsStream(path)) {
            // A missing resource fails here with its path in the message, instead of failing later
            // on a null stream.
            assertNotNull(in, path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void everyUsedKeyAndRegisteredItemHasANameAndModel() throws IOException {
        // Booting a world registers the mod's items and key mappings that are read below.
        new TestWorld();
        Set<String> lang = new TreeSet<>();
        Matcher entries = LANG_KEY.matcher(resource("/assets/brirotro/lang/en_us.json"));
        while (entries.find()) {
            lang.add(entries.group(1));
        }

        Set<String> used = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                for (Pattern pattern : new Pattern[] {TRANSLATABLE, MOD_KEY}) {
                    Matcher m = pattern.matcher(source);
                    while (m.find()) {
                        used.add(m.group(1));
                    }
                }
            }
        }
        // Guards against a scan that finds almost nothing, which would let the final empty-set
        // check pass with nothing tested.
        assertTrue(used.size() > 30, "scan found the mod's keys");
        RegisterKeyMappingsEvent keys = Launcher.modBus.post(new RegisterKeyMappingsEvent());
        // The mod must register exactly two key mappings; their names and categories are added as
        // used keys too.
        assertEquals(2, keys.mappings.size());
        for (KeyMapping mapping : keys.mappings) {
            used.add(mapping.getName());
            used.add(mapping.getCategory());
        }
        used.removeAll(lang);
        // Comparing against an empty set makes a failure list every key that is missing.
        assertEquals(Set.of(), used, "keys without an en_us entry");

        Set<ResourceLocation> items = new TreeSet<>(Comparator.comparing(ResourceLocation::toString));
        BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(BriroTro.MODID)).forEach(items::add);
        assertTrue(items.contains(BriroTro.DEFENSE_TERMINAL.getId()));
        for (ResourceLocation id : items) {
            assertTrue(lang.contains("item.brirotro." + id.getPath()), "name of " + id);
            // Every mod item needs a model file that mentions the placeholder texture.
            assertTrue(resource("/assets/brirotro/models/item/" + id.getPath() + ".json")
                    .contains("brirotro:item/placeholder"), "model of " + id);
        }
        // The digital upgrade's model must refer to its active variant, and the next line fails if
        // that variant's model file is missing.
        assertTrue(resource("/assets/brirotro/models/item/digital_upgrade.json")
                .contains("brirotro:item/digital_upgrade_active"));
        resource("/assets/brirotro/models/item/digital_upgrade_active.json");
    }
}
