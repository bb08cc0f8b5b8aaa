// Stand-in for Applied Energistics 2's CpuSelectionMode: who may use a crafting CPU.
package appeng.api.config;

public enum CpuSelectionMode {
    ANY,
    PLAYER_ONLY
}
