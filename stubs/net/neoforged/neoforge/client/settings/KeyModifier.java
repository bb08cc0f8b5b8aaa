// Stand-in for NeoForge's KeyModifier: the modifier key a mapping needs.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    NONE
}
