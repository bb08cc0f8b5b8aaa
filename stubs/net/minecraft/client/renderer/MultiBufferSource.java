// Stand-in for Minecraft's MultiBufferSource: the render target handed to layers.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
