// Stand-in for Blaze3D's PoseStack: a stack of translation, scale and rotation states.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    public Pose last() {
        return stack.peek();
    }

    public void pushPose() {
        stack.push(last().copy());
    }

    public void popPose() {
        stack.pop();
    }

    /**
     * Offsets are scaled but never rotated here, unlike Blaze3D, whose translate goes through the
     * full pose matrix, rotations included.
     */
    public void translate(float x, float y, float z) {
        Pose pose = last();
        pose.x += x * pose.scaleX;
        pose.y += y * pose.scaleY;
        pose.z += z * pose.scaleZ;
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.scaleX *= x;
        pose.scaleY *= y;
        pose.scaleZ *= z;
    }

    public void rotate(float xRot, float yRot, float zRot) {
        Pose pose = last();
        pose.xRot += xRot;
        pose.yRot += yRot;
        pose.zRot += zRot;
    }

    public static final class Pose {
        public float x;
        public float y;
        public float z;
        public float scaleX = 1.0F;
        public float scaleY = 1.0F;
        public float scaleZ = 1.0F;
        public float xRot;
        public float yRot;
        public float zRot;

        public Pose copy() {
            Pose copy = new Pose();
            copy.x = x;
            copy.y = y;
            copy.z = z;
            copy.scaleX = scaleX;
            copy.scaleY = scaleY;
            copy.scaleZ = scaleZ;
            copy.xRot = xRot;
            copy.yRot = yRot;
            copy.zRot = zRot;
            return copy;
        }
    }
}
