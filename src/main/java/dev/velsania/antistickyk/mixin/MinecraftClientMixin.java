package dev.velsania.antistickyk.mixin;

import dev.velsania.antistickyk.StickyKeysDisableMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the client's window focus handler and close to the mod. The jar is not remapped, so the
 * targets carry the game's runtime (intermediary) names.
 */
@Mixin(targets = "net.minecraft.class_310", remap = false)
abstract class MinecraftClientMixin {
    @Inject(method = "method_15995(Z)V", at = @At("HEAD"), remap = false)
    private void onWindowFocusChanged(boolean focused, CallbackInfo info) {
        StickyKeysDisableMod.onFocusChanged(focused);
    }

    @Inject(method = "close()V", at = @At("HEAD"), remap = false)
    private void onClose(CallbackInfo info) {
        StickyKeysDisableMod.onClientClose();
    }
}
