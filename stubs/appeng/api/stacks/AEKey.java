// Stand-in for Applied Energistics 2's AEKey: the base of all keys stored in an ME network.
package appeng.api.stacks;

public abstract class AEKey {
}
