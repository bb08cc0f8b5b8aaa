// Stand-in for Applied Energistics 2's Actionable: whether a storage operation is simulated or performed.
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE
}
