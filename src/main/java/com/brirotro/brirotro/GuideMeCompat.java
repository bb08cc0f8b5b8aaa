package com.brirotro.brirotro;

import guideme.Guide;

import net.minecraft.resources.ResourceLocation;

final class GuideMeCompat {
    private static final String GUIDE_FOLDER = "audguide";
    private static final String GUIDE_PATH = "guide";

    private GuideMeCompat() {
    }

    /**
     * Guide id is MOD_ID:guide, with pages read from the audguide folder; ids without a namespace
     * resolve to this mod.
     */
    static void registerGuide() {
        Guide.builder(ResourceLocation.fromNamespaceAndPath(BriroTro.MOD_ID, GUIDE_PATH))
                .folder(GUIDE_FOLDER)
                .defaultNamespace(BriroTro.MOD_ID)
                .build();
    }
}
