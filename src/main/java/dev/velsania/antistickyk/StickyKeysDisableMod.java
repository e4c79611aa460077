/*
 * Fabric client entry point that creates the controller once and keeps it in a static field only
 * if attach succeeds. It routes focus and close events to that controller. A JVM shutdown hook
 * also calls restore, which does nothing once a restore has succeeded.
 */
package dev.velsania.antistickyk;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StickyKeysDisableMod implements ClientModInitializer {
	public static final String MOD_ID = "sticky_keys_disable";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private static StickyKeysController controller;

	@Override
	public void onInitializeClient() {
		if (controller != null) {
			return;
		}

		try {
			StickyKeysController newController = StickyKeysController.create(LOGGER);
			if (newController.attach()) {
				controller = newController;
				Runtime.getRuntime().addShutdownHook(new Thread(newController::restore, "StickyKeys-Restore-Hook"));

				// attach registered this client as focused. A null result here means focus could
				// not be read, and that registration then stands.
				Boolean initialFocus = WindowFocus.focused();
				if (initialFocus != null) {
					controller.onFocusChanged(initialFocus);
				}
			}
		} catch (Throwable error) {
			// Only the message is logged. controller stays null, so later events are ignored.
			LOGGER.warn("Failed to initialize sticky keys disable controller: {}", error.getMessage());
		}
	}

	public static void onFocusChanged(boolean focused) {
		if (controller != null) {
			controller.onFocusChanged(focused);
		}
	}

	public static void onClientClose() {
		if (controller != null) {
			controller.restore();
			controller = null;
		}
	}
}
