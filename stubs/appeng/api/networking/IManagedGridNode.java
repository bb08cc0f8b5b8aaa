// Stand-in for Applied Energistics 2's IManagedGridNode: a block entity's main node holder.
package appeng.api.networking;

public interface IManagedGridNode {
    IGridNode getNode();
}
