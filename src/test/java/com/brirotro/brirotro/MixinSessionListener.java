package com.brirotro.brirotro;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
import org.spongepowered.asm.mixin.MixinEnvironment;
import stubhost.mixin.MixinBoot;

/** Applies the mod's mixins before test discovery loads any target class, as the loader does at game start. */
public class MixinSessionListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        MixinBoot.boot(MixinEnvironment.Side.CLIENT);
    }
}
