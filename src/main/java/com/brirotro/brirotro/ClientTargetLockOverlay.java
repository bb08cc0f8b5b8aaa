/*
 * Draws an on-screen lock-on reticle for the entity the player aims at while the lock key is held,
 * plus reticles for each entity id in the player's committed intervention data. Only tick() sets
 * and clears the lock, keeping it in static fields; only render(), registered as a GUI layer,
 * advances the expand and collapse animation from wall-clock time. render projects each target
 * into a screen rectangle through targetFrame, and drawLockFrame stacks pieces that each fade in
 * over their own slice of progress. All pieces are drawn pixel by pixel with line, circle and
 * polyline.
 */
package com.brirotro.brirotro;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client lock-on overlay for Reality Intervention targets.
 *
 * <p>While the lock key is held, the entity under the view ray is acquired and framed with a
 * time-driven animation. Committed intervention targets keep their own markers above them.</p>
 */
@EventBusSubscriber(
        modid = "brirotro",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class ClientTargetLockOverlay {

    /**
     * Time in ms for a new lock or a new committed marker to expand from 0 to full progress. The
     * collapse after a loss takes COLLAPSE_MILLIS from full, so a lost lock fades four times
     * faster.
     */
    private static final long EXPAND_MILLIS = 720L;
    private static final long COLLAPSE_MILLIS = 180L;
    /**
     * These are ARGB ints passed to GuiGraphics.fill. Red is used for hostile targets and blue for
     * all others, and each _EDGE variant keeps its base RGB with a different alpha byte.
     */
    private static final int BLUE = 0xFF7ADBFB;
    private static final int BLUE_EDGE = 0xE67ADBFB;
    private static final int RED = 0xFFFF4242;
    private static final int RED_EDGE = 0xE6FF4242;
    /**
     * DARK fills the hexagon body and DARK_EDGE outlines it. Neither goes through withAlpha, so
     * the hexagon only grows in size and never fades.
     */
    private static final int DARK = 0xE80D151A;
    private static final int DARK_EDGE = 0xFF0D151A;

    /**
     * The lock is sticky: it stays set while the key is held and the entity stays valid, even
     * after the view ray leaves it.
     */
    private static Entity target;
    /**
     * acquiredAt starts the expand animation. completedAt stays zero until progress first reaches
     * 1, and afterwards it drives the circle's rotation.
     */
    private static long acquiredAt;
    private static long completedAt;
    /**
     * Zero means no collapse is running. tick() sets it when a lock is lost, and updateProgress
     * moves it forward on each frame.
     */
    private static long lostAt;
    /**
     * Shared animation value in 0..1. It is written only by updateProgress during render, and
     * tick() reads it when deciding whether hostileTarget may reset.
     */
    private static float progress;
    /**
     * Kept so the collapsing reticle can still be drawn where it last was after target becomes
     * null.
     */
    private static LockFrame lastFrame;
    private static boolean lookingAtLockedTarget;
    private static boolean hostileTarget;
    /**
     * Captured by RealityInterventionTargets.health when a lock is acquired. It is not refreshed
     * while the same target stays locked.
     */
    private static float lockedHealth;
    /**
     * Holds animation timing per committed entity id. Entries are created on first draw and
     * dropped once the id leaves the committed set.
     */
    private static final Map<Integer, MarkerTiming> PERSISTENT_MARKERS = new HashMap<>();

    private ClientTargetLockOverlay() {
    }

    /**
     * Adds render as a GUI layer drawn above the vanilla tab list.
     */
    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.TAB_LIST,
                ResourceLocation.fromNamespaceAndPath("brirotro", "target_lock"),
                ClientTargetLockOverlay::render
        );
    }

    /**
     * The order matters. Sounds see the previous target before it changes; then a failed search
     * drops the lock, a newly seen entity replaces it, and a dead, removed or other-level target
     * is dropped.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientTargetLockSounds.tick(minecraft, target);
        long now = System.currentTimeMillis();

        // Releasing the key or opening a screen clears the lock. lostAt is set only when a lock
        // existed, so a collapse starts from the current progress.
        if (!canSearch(minecraft)) {
            if (target != null) {
                lostAt = now;
            }
            target = null;
            completedAt = 0L;
            lookingAtLockedTarget = false;
            lockedHealth = 0.0F;
            return;
        }

        Entity found = findTarget(minecraft);
        // Aiming again at the same entity keeps its timing. Only a different id restarts the
        // expansion from zero and captures fresh health.
        if (found != null && (target == null || target.getId() != found.getId())) {
            target = found;
            acquiredAt = now;
            completedAt = 0L;
            lostAt = 0L;
            lockedHealth = RealityInterventionTargets.health(found);
        }

        // This check also covers a target the ray no longer hits, because the lock persists
        // without a fresh hit.
        if (target != null && (target.isRemoved() || !target.isAlive()
                || target.level() != minecraft.level)) {
            lostAt = now;
            target = null;
            completedAt = 0L;
            lockedHealth = 0.0F;
        }

        // True only when this tick's ray hit is the locked entity; this is what hides the
        // crosshair.
        lookingAtLockedTarget = target != null
                && found != null
                && found.getId() == target.getId();

        // hostileTarget keeps its last value while the reticle collapses, so the fading frame
        // keeps its colour until progress reaches zero.
        if (target != null) {
            hostileTarget = isHostileToPlayer(minecraft, target);
        } else if (progress <= 0.0F) {
            hostileTarget = false;
        }
    }

    /**
     * True while searching is allowed, which already requires the lock key to be down.
     */
    public static boolean ownsTabKey() {
        Minecraft minecraft = Minecraft.getInstance();
        return canSearch(minecraft) && DefenseKeybinds.LOCK_TARGET.isDown();
    }

    public static boolean shouldHideCrosshair() {
        return target != null && lookingAtLockedTarget;
    }

    /**
     * Uses the health recorded at acquisition, so a target locked at zero health cannot start an
     * intervention while it stays locked.
     */
    public static boolean canStartIntervention() {
        Minecraft minecraft = Minecraft.getInstance();
        return target != null
                && target.isAlive()
                && lockedHealth > 0.0F
                && minecraft.player != null
                && minecraft.player.getData(BriroTro.REALITY_INTERVENTION_READY);
    }

    public static Entity lockedTarget() {
        return target;
    }

    public static float lockedHealth() {
        return lockedHealth;
    }

    /**
     * Every condition must hold: a live, non-spectator player in a level, no open screen, GUI
     * shown, the ready flag set, a range of at least BASE_LOCK_DISTANCE, and the lock key held.
     */
    private static boolean canSearch(Minecraft minecraft) {
        return minecraft.player != null
                && minecraft.level != null
                && minecraft.screen == null
                && !minecraft.options.hideGui
                && minecraft.player.isAlive()
                && !minecraft.player.isSpectator()
                && minecraft.player.getData(BriroTro.REALITY_INTERVENTION_READY)
                && minecraft.player.getData(BriroTro.REALITY_INTERVENTION_RANGE)
                        >= RealityInterventionHandler.BASE_LOCK_DISTANCE
                && DefenseKeybinds.LOCK_TARGET.isDown();
    }

    /**
     * Casts the view ray out to the player's current intervention range and returns the entity hit
     * found by RealityInterventionTargets.findHit. It returns null when a block lies in front of
     * that hit or the hit lies past the range.
     */
    private static Entity findTarget(Minecraft minecraft) {
        double lockDistance = minecraft.player.getData(BriroTro.REALITY_INTERVENTION_RANGE);
        Vec3 start = minecraft.player.getEyePosition(1.0F);
        Vec3 direction = minecraft.player.getViewVector(1.0F);
        Vec3 end = start.add(direction.scale(lockDistance));

        // The candidate box is the player's box swept along the whole ray and then grown by one
        // block on every side.
        AABB search = minecraft.player.getBoundingBox()
                .expandTowards(direction.scale(lockDistance))
                .inflate(1.0D);
        EntityHitResult entityHit = RealityInterventionTargets.findHit(
                minecraft.level,
                minecraft.player,
                start,
                end,
                search
        );
        if (entityHit == null) {
            return null;
        }

        // Blocks are tested by collision shape with fluids ignored, so water does not hide a
        // target.
        BlockHitResult blockHit = minecraft.level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.player
        ));
        // The 0.0001 margin on squared distances lets the entity win when the block hit and the
        // entity hit are at nearly the same point.
        if (blockHit.getType() != HitResult.Type.MISS
                && start.distanceToSqr(blockHit.getLocation()) < start.distanceToSqr(entityHit.getLocation()) - 0.0001D) {
            return null;
        }

        // For example, with range 32 the hit's squared distance must be at most 1024.
        return start.distanceToSqr(entityHit.getLocation()) <= lockDistance * lockDistance
                ? entityHit.getEntity() : null;
    }

    /**
     * The self check must come before the Player test, because the local player is itself a
     * Player. Any other Mob counts as hostile only while its current target is a player.
     */
    private static boolean isHostileToPlayer(Minecraft minecraft, Entity entity) {
        if (entity == minecraft.player) {
            return false;
        }
        if (entity instanceof Enemy || entity instanceof Player
                || RealityInterventionTargets.isGuardianCrystal(entity)) {
            return true;
        }
        if (entity instanceof Mob mob) {
            return mob.getTarget() instanceof Player;
        }
        return false;
    }

    /**
     * While locked, progress is smoothStep of elapsed time over EXPAND_MILLIS. For example, 180 ms
     * after acquisition raw is 0.25 and progress is 0.15625; at 360 ms both are 0.5.
     */
    private static void updateProgress(long now) {
        if (target != null) {
            float raw = Math.min(1.0F, (now - acquiredAt) / (float) EXPAND_MILLIS);
            progress = smoothStep(raw);
            // Stamped once per lock, on the first frame progress reaches 1.
            if (progress >= 1.0F && completedAt == 0L) {
                completedAt = now;
            }
            return;
        }

        if (progress <= 0.0F) {
            return;
        }

        // With lostAt still zero the elapsed term is zero, so progress holds instead of
        // collapsing. Otherwise lostAt moves to this frame, so each frame takes off only the time
        // since the one before.
        long collapseStart = lostAt == 0L ? now : lostAt;
        // The collapse is linear, so it takes 180 ms from full progress. For example, a 30 ms
        // frame removes about 0.167.
        progress = Math.max(0.0F, progress - (now - collapseStart) / (float) COLLAPSE_MILLIS);
        if (lostAt != 0L) {
            lostAt = now;
        }
    }

    /**
     * Skips drawing for a dead or spectating player or a hidden GUI. Otherwise it draws the live
     * lock first and the committed markers after it.
     */
    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || minecraft.options.hideGui || !minecraft.player.isAlive()
                || minecraft.player.isSpectator()) {
            return;
        }

        RealityInterventionHudState committed = minecraft.player.getData(BriroTro.REALITY_INTERVENTION_TARGETS);
        if (!canSearch(minecraft) && target == null && progress <= 0.0F && !committed.active()) {
            // No id is committed, so every timing is dropped, as the pruning below would.
            PERSISTENT_MARKERS.clear();
            return;
        }

        long now = System.currentTimeMillis();
        // Progress must advance before drawing so this frame uses the current animation state.
        updateProgress(now);

        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        Set<Integer> drawnTargets = new HashSet<>();
        if (progress > 0.0F) {
            // During a collapse target is null, so the last projected frame is reused at a fixed
            // screen position.
            LockFrame frame = target == null
                    ? lastFrame
                    : targetFrame(graphics, target, partialTick);
            if (frame != null) {
                lastFrame = frame;
                drawLockFrame(graphics, frame, hostileTarget, progress, completedAt, now);
            }
            // Recording the id stops the committed loop from drawing a second reticle over the
            // live lock.
            if (target != null) {
                drawnTargets.add(target.getId());
            }
        }

        for (int entityId : committed.entityIds()) {
            // add returns false for an id already drawn, which also skips duplicate ids in the
            // committed list.
            if (!drawnTargets.add(entityId)) {
                continue;
            }
            Entity entity = minecraft.level.getEntity(entityId);
            // Unloaded or invalid entities are skipped, but they keep their timing entry while
            // their id stays committed.
            if (entity == null || !RealityInterventionTargets.valid(entity)) {
                continue;
            }

            LockFrame frame = targetFrame(graphics, entity, partialTick);
            // Committed markers have their own timing and never collapse: they expand once and
            // vanish when their id is pruned.
            MarkerTiming timing = markerTiming(entityId, now);
            drawLockFrame(
                    graphics,
                    frame,
                    isHostileToPlayer(minecraft, entity),
                    timing.progress(),
                    timing.completedAt(),
                    now
            );
        }

        // Pruning after drawing keeps timings only for ids still committed, so an id that is
        // committed again expands from zero.
        PERSISTENT_MARKERS.keySet().removeIf(id -> !committed.entityIds().contains(id));
    }

    /**
     * Creates the timing on first request, stamped with now, then refreshes its progress.
     */
    private static MarkerTiming markerTiming(int entityId, long now) {
        MarkerTiming timing = PERSISTENT_MARKERS.computeIfAbsent(entityId, ignored -> new MarkerTiming(now));
        timing.update(now);
        return timing;
    }

    private static void drawLockFrame(
            GuiGraphics graphics,
            LockFrame frame,
            boolean hostile,
            float progress,
            long completedAt,
            long now
    ) {
        int centerX = frame.centerX();
        int centerY = frame.centerY();
        int accent = hostile ? RED : BLUE;
        int accentEdge = hostile ? RED_EDGE : BLUE_EDGE;
        // For example, a 100 by 150 frame gives min(15.5, 30) = 15.5. The radius never drops below
        // 8 pixels.
        float radius = Math.max(8.0F, Math.min(frame.width() * 0.155F, frame.height() * 0.20F));
        // After completion the arcs turn 0.00045 rad per ms, which is about 0.45 rad each second.
        float rotate = completedAt == 0L ? 0.0F : (now - completedAt) * 0.00045F;

        // Pieces appear over staggered progress windows: unfold 0 to 0.28, frame 0.16 to 0.58,
        // sight 0.32 to 0.72, hexagon 0.44 to 0.72, dots 0.56 to 0.76, circle 0.68 to 0.88 and
        // plus 0.82 to 1. Later draws cover earlier ones, so the circle and plus sit on top of the
        // dark hexagon.
        drawUnfold(graphics, frame, accent, Math.min(1.0F, progress / 0.28F));
        drawFrame(graphics, frame, accent, accentEdge, progress);
        drawSight(graphics, frame, radius, accent, progress);
        drawHexagon(graphics, centerX, centerY, radius, reveal(progress, 0.44F, 0.72F));
        drawCircle(graphics, centerX, centerY, radius, accent, accentEdge, reveal(progress, 0.68F, 0.88F), rotate);
        drawPlus(graphics, centerX, centerY, radius, accent, reveal(progress, 0.82F, 1.0F));
        drawDirectionDots(graphics, frame, accent, reveal(progress, 0.56F, 0.76F));
    }

    /**
     * Uses the same expansion curve as the live lock, kept per committed entity id, with no
     * collapse phase.
     */
    private static final class MarkerTiming {
        private final long startedAt;
        private long completedAt;
        private float progress;

        private MarkerTiming(long startedAt) {
            this.startedAt = startedAt;
        }

        private void update(long now) {
            float raw = Math.min(1.0F, (now - startedAt) / (float) EXPAND_MILLIS);
            progress = ClientTargetLockOverlay.smoothStep(raw);
            if (progress >= 1.0F && completedAt == 0L) {
                completedAt = now;
            }
        }

        private float progress() {
            return progress;
        }

        private long completedAt() {
            return completedAt;
        }
    }

    /**
     * Projects the entity's interpolated body centre through a pinhole camera built from the view
     * vector and the configured field of view. It then sizes a box from the projected height and
     * width and clamps the box onto the screen.
     */
    private static LockFrame targetFrame(GuiGraphics graphics, Entity entity, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 eye = minecraft.player.getEyePosition(partialTick);
        double entityX = Mth.lerp(partialTick, entity.xo, entity.getX());
        double entityY = Mth.lerp(partialTick, entity.yo, entity.getY());
        double entityZ = Mth.lerp(partialTick, entity.zo, entity.getZ());
        double entityHeight = entity.getBbHeight();
        double entityWidth = entity.getBbWidth();
        Vec3 center = new Vec3(entityX, entityY + entityHeight * 0.5D, entityZ);
        Vec3 relative = center.subtract(eye);
        Vec3 forward = minecraft.player.getViewVector(partialTick);
        // Right is forward crossed with world up. Looking straight up or down makes that product
        // nearly zero, so the x axis is used instead.
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.000001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        Vec3 up = right.cross(forward).normalize();

        // Distance is floored at 0.6 so a very close entity cannot produce an unbounded projected
        // size.
        double distance = Math.max(0.6D, eye.distanceTo(center));
        double fov = Math.toRadians(minecraft.options.fov().get());
        double focalPixels = graphics.guiHeight() / (2.0D * Math.tan(fov * 0.5D));
        // For example, with GUI height 240 and fov 70 the focal length is about 171. A 1.8 tall,
        // 0.6 wide entity 10 blocks away projects to about 31 by 10 pixels; padding 18 brings
        // these to 49 and 28, and the minimum widens 28 to 36.
        double projectedHeight = graphics.guiHeight() * entityHeight / (2.0D * Math.tan(fov * 0.5D) * distance);
        // Width follows the bounding box's aspect ratio. The 0.05 floor avoids dividing by a zero
        // height.
        double projectedWidth = projectedHeight * entityWidth / Math.max(0.05D, entityHeight);

        int padding = (int) Math.round(Math.max(18.0D, projectedHeight * 0.08D));
        int maxWidth = Math.max(36, Math.round(graphics.guiWidth() * 0.58F));
        int maxHeight = Math.max(42, Math.round(graphics.guiHeight() * 0.74F));
        int width = Mth.clamp((int) Math.round(projectedWidth) + padding, 36, maxWidth);
        int height = Mth.clamp((int) Math.round(projectedHeight) + padding, 42, maxHeight);

        // An entity behind the camera gets depth 0.05, which pushes it far off screen before the
        // clamp pins it to an edge.
        double depth = Math.max(0.05D, relative.dot(forward));
        int centerX = (int) Math.round(graphics.guiWidth() * 0.5D
                + relative.dot(right) / depth * focalPixels);
        // Screen y grows downward, so the up component is subtracted.
        int centerY = (int) Math.round(graphics.guiHeight() * 0.5D
                - relative.dot(up) / depth * focalPixels);

        // The clamp keeps the whole frame on screen with a 2 pixel margin.
        centerX = Mth.clamp(centerX, width / 2 + 2, graphics.guiWidth() - width / 2 - 2);
        centerY = Mth.clamp(centerY, height / 2 + 2, graphics.guiHeight() - height / 2 - 2);

        // Adding (width + 1) / 2 on the right keeps right minus left equal to width when width is
        // odd. For example, a width of 37 gives 18 on the left and 19 on the right.
        return new LockFrame(
                centerX - width / 2,
                centerY - height / 2,
                centerX + (width + 1) / 2,
                centerY + (height + 1) / 2
        );
    }

    /**
     * Draws a horizontal line through the centre whose half length eases up to 24% of the frame
     * width.
     */
    private static void drawUnfold(GuiGraphics graphics, LockFrame frame, int accent, float amount) {
        int half = Math.round(frame.width() * 0.24F * ease(amount));
        if (half > 0) {
            line(graphics, frame.centerX() - half, frame.centerY(),
                    frame.centerX() + half, frame.centerY(), accent);
        }
    }

    /**
     * Side lines grow from the vertical centre to full height, and short corner segments sit 2
     * pixels inside, 9% (at least 4 pixels) from the top and bottom. Filled tabs hang outside each
     * side.
     */
    private static void drawFrame(
            GuiGraphics graphics,
            LockFrame frame,
            int accent,
            int accentEdge,
            float progress
    ) {
        float open = reveal(progress, 0.16F, 0.58F);
        if (open <= 0.0F) {
            return;
        }
        int left = frame.left();
        int right = frame.right();
        int top = frame.top();
        int bottom = frame.bottom();
        int centerY = frame.centerY();
        int innerY = top + Math.max(4, Math.round(frame.height() * 0.09F));
        int lowerInnerY = bottom - Math.max(4, Math.round(frame.height() * 0.09F));

        int verticalHalf = Math.round((frame.height() * 0.50F) * ease(open));
        line(graphics, left, centerY - verticalHalf, left, centerY + verticalHalf, accentEdge);
        line(graphics, right, centerY - verticalHalf, right, centerY + verticalHalf, accentEdge);

        int segment = Math.round((frame.width() * 0.22F) * ease(open));
        line(graphics, left + 2, innerY, left + 2 + segment, innerY, accent);
        line(graphics, right - 2 - segment, innerY, right - 2, innerY, accent);
        line(graphics, left + 2, lowerInnerY, left + 2 + segment, lowerInnerY, accent);
        line(graphics, right - 2 - segment, lowerInnerY, right - 2, lowerInnerY, accent);

        float tab = reveal(progress, 0.38F, 0.74F);
        // The max keeps the tabs at least 2 pixels wide, so they show as soon as the frame opens,
        // before their own window starts.
        int tabWidth = Math.max(2, Math.round(frame.width() * 0.025F * ease(tab)));
        // The left tab spans 13% to 26% of the height, and the right tab spans 34% to 77%.
        int leftTop = top + Math.round(frame.height() * 0.13F);
        int leftBottom = top + Math.round(frame.height() * 0.26F);
        int rightTop = top + Math.round(frame.height() * 0.34F);
        int rightBottom = top + Math.round(frame.height() * 0.77F);
        graphics.fill(left - tabWidth, leftTop, left, leftBottom, accent);
        graphics.fill(right, rightTop, right + tabWidth, rightBottom, accent);
    }

    /**
     * Four cross arms run from 1.28 times the radius out to 37% of the frame, leaving a gap around
     * the hexagon.
     */
    private static void drawSight(
            GuiGraphics graphics,
            LockFrame frame,
            float radius,
            int accent,
            float progress
    ) {
        float cross = reveal(progress, 0.32F, 0.72F);
        if (cross <= 0.0F) {
            return;
        }
        int centerX = frame.centerX();
        int centerY = frame.centerY();
        int horizontal = Math.round((frame.width() * 0.37F) * ease(cross));
        int vertical = Math.round((frame.height() * 0.37F) * ease(cross));
        int inner = Math.round(radius * 1.28F);

        line(graphics, centerX - horizontal, centerY, centerX - inner, centerY, accent);
        line(graphics, centerX + inner, centerY, centerX + horizontal, centerY, accent);
        line(graphics, centerX, centerY - vertical, centerX, centerY - inner, accent);
        line(graphics, centerX, centerY + inner, centerX, centerY + vertical, accent);
    }

    /**
     * Draws a flat-topped hexagon with half height 0.56 r. Each row is filled with a half width
     * that widens from 0.5 r at the top and bottom edges to r at the middle row, then a 3 pixel
     * outline is traced over it.
     */
    private static void drawHexagon(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            float radius,
            float amount
    ) {
        if (amount <= 0.0F) {
            return;
        }
        float r = radius * ease(amount);
        float topY = centerY - r * 0.56F;
        float bottomY = centerY + r * 0.56F;
        int top = Math.round(topY);
        int bottom = Math.round(bottomY);
        int middle = Math.round(centerY);

        for (int y = top; y <= bottom; y++) {
            float fraction = y <= middle
                    ? (y - topY) / (middle - topY)
                    : (bottomY - y) / (bottomY - middle);
            int half = Math.round(r * (0.50F + 0.50F * fraction));
            graphics.fill(centerX - half, y, centerX + half + 1, y + 1, DARK);
        }

        // There are seven points, and the last repeats the first to close the outline.
        polyline(graphics, new int[] {
                Math.round(centerX - r * 0.50F), top,
                Math.round(centerX + r * 0.50F), top,
                Math.round(centerX + r), middle,
                Math.round(centerX + r * 0.50F), bottom,
                Math.round(centerX - r * 0.50F), bottom,
                Math.round(centerX - r), middle,
                Math.round(centerX - r * 0.50F), top
        }, DARK_EDGE, 3);
    }

    /**
     * Draws four arcs of 1.16 radians each, centred on the quarter angles and offset by rotate.
     * They sit at 0.47 of the radius, inside the hexagon's 0.56 half height, and each arc is made
     * of 10 line segments.
     */
    private static void drawCircle(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            float radius,
            int accent,
            int accentEdge,
            float amount,
            float rotate
    ) {
        if (amount <= 0.0F) {
            return;
        }
        float alphaAmount = ease(amount);
        int color = withAlpha(accent, alphaAmount);
        int border = withAlpha(accentEdge, alphaAmount);
        float arcRadius = radius * 0.47F;

        for (int quarter = 0; quarter < 4; quarter++) {
            float base = quarter * 3.1415927F * 0.5F + rotate;
            float from = base - 0.58F;
            float to = base + 0.58F;
            int previousX = Math.round(centerX + (float) Math.cos(from) * arcRadius);
            int previousY = Math.round(centerY + (float) Math.sin(from) * arcRadius);
            for (int step = 1; step <= 10; step++) {
                float angle = from + (to - from) * step / 10.0F;
                int x = Math.round(centerX + (float) Math.cos(angle) * arcRadius);
                int y = Math.round(centerY + (float) Math.sin(angle) * arcRadius);
                line(graphics, previousX, previousY, x, y, color);
                if (step == 1) {
                    // After the first segment is drawn, the arc's starting pixel is repainted in
                    // the edge colour.
                    graphics.fill(previousX, previousY, previousX + 1, previousY + 1, border);
                }
                previousX = x;
                previousY = y;
            }
        }
    }

    /**
     * For example, radius 15.5 at full amount gives arms of round(2.79) = 3 pixels on each side.
     */
    private static void drawPlus(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            float radius,
            int accent,
            float amount
    ) {
        if (amount <= 0.0F) {
            return;
        }
        int size = Math.round(radius * 0.18F * ease(amount));
        int color = withAlpha(accent, ease(amount));
        line(graphics, centerX - size, centerY, centerX + size, centerY, color);
        line(graphics, centerX, centerY - size, centerX, centerY + size, color);
    }

    /**
     * Draws two small discs at 42% of the frame height above and below the centre. Their radius is
     * 1.1% of the height, but at least 1 pixel.
     */
    private static void drawDirectionDots(
            GuiGraphics graphics,
            LockFrame frame,
            int accent,
            float amount
    ) {
        if (amount <= 0.0F) {
            return;
        }
        int dotRadius = Math.max(1, Math.round(frame.height() * 0.011F));
        int offset = Math.round(frame.height() * 0.42F);
        int centerX = frame.centerX();
        int centerY = frame.centerY();
        int color = withAlpha(accent, ease(amount));
        circle(graphics, centerX, centerY - offset, dotRadius, color);
        circle(graphics, centerX, centerY + offset, dotRadius, color);
    }

    /**
     * This is a screen rectangle in GUI pixels. The centres use integer division, so for an odd
     * size they fall one pixel toward the left and top.
     */
    private record LockFrame(int left, int top, int right, int bottom) {
        int centerX() {
            return left + width() / 2;
        }

        int centerY() {
            return top + height() / 2;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }

    /**
     * Maps progress linearly onto a window and clamps the result to 0..1. For example,
     * reveal(0.58, 0.44, 0.72) = 0.14 / 0.28 = 0.5.
     */
    private static float reveal(float progress, float start, float end) {
        return Math.max(0.0F, Math.min(1.0F, (progress - start) / (end - start)));
    }

    /**
     * Applies the cubic 3x^2 - 2x^3 to the clamped value. It keeps 0, 0.5 and 1 fixed and has zero
     * slope at both ends.
     */
    private static float smoothStep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static float ease(float value) {
        return smoothStep(value);
    }

    /**
     * Scales the colour's own alpha byte by amount and keeps the RGB. For example, alpha 0xFF at
     * 0.5 becomes round(127.5) = 128.
     */
    private static int withAlpha(int color, float amount) {
        int alpha = Math.round(((color >>> 24) & 0xFF) * Math.max(0.0F, Math.min(1.0F, amount)));
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /**
     * Fills a disc row by row with half width floor(sqrt(r^2 - y^2)). A radius of 1 gives a five
     * pixel plus shape.
     */
    private static void circle(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            int radius,
            int color
    ) {
        for (int y = -radius; y <= radius; y++) {
            int half = (int) Math.sqrt((double) radius * radius - (double) y * y);
            graphics.fill(centerX - half, centerY + y,
                    centerX + half + 1, centerY + y + 1, color);
        }
    }

    /**
     * Steps along the longer axis one pixel at a time, so both endpoints are drawn and a line
     * covers max(dx, dy) + 1 pixels.
     */
    private static void line(
            GuiGraphics graphics,
            int x1,
            int y1,
            int x2,
            int y2,
            int color
    ) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int steps = Math.max(dx, dy);
        if (steps == 0) {
            graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }

        for (int i = 0; i <= steps; i++) {
            int x = x1 + Math.round((x2 - x1) * (float) i / steps);
            int y = y1 + Math.round((y2 - y1) * (float) i / steps);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Joins each consecutive pair of points, stamping a thickness-sized square at each step; with
     * thickness 3 each square spans x - 1 to x + 1. Math.max(1, steps) keeps repeated points from
     * dividing by zero.
     */
    private static void polyline(
            GuiGraphics graphics,
            int[] points,
            int color,
            int thickness
    ) {
        for (int i = 2; i < points.length; i += 2) {
            int x1 = points[i - 2];
            int y1 = points[i - 1];
            int x2 = points[i];
            int y2 = points[i + 1];
            int dx = Math.abs(x2 - x1);
            int dy = Math.abs(y2 - y1);
            int steps = Math.max(dx, dy);
            for (int step = 0; step <= steps; step++) {
                int x = x1 + Math.round((x2 - x1) * step / (float) Math.max(1, steps));
                int y = y1 + Math.round((y2 - y1) * step / (float) Math.max(1, steps));
                graphics.fill(x - thickness / 2, y - thickness / 2,
                        x - thickness / 2 + thickness, y - thickness / 2 + thickness, color);
            }
        }
    }
}
