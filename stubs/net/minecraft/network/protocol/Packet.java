// Stand-in for Minecraft's Packet: a message sent over a connection (recorded by the host, not sent).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
