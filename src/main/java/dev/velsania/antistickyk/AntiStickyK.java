/*
 * Thin static facade that forwards focus changes and client shutdown to StickyKeysDisableMod and
 * shares its logger; start does nothing.
 */
package dev.velsania.antistickyk;

import org.slf4j.Logger;

final class AntiStickyK {
    static final String MOD_ID = "sticky_keys_disable";
    static final Logger LOGGER = StickyKeysDisableMod.LOGGER;

    private AntiStickyK() {
    }

    static void start() {
    }

    static void onFocusChanged(boolean focused) {
        StickyKeysDisableMod.onFocusChanged(focused);
    }

    static void onClientClose() {
        StickyKeysDisableMod.onClientClose();
    }
}
