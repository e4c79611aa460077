// Stand-in for Minecraft's game client, which no registry reachable here serves: it answers what
// WindowFocus asks, and its main does the host's part for the example run.
package net.minecraft.client;

import dev.velsania.antistickyk.StickyKeysDisableMod;
import net.fabricmc.api.ClientModInitializer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MinecraftClient {
    private static final MinecraftClient INSTANCE = new MinecraftClient();

    private boolean windowFocused = true;

    public static MinecraftClient getInstance() {
        return INSTANCE;
    }

    public boolean isWindowFocused() {
        return windowFocused;
    }

    // The game's focus handler; in the game the mod's mixin makes the call to the mod.
    public void onWindowFocusChanged(boolean focused) {
        windowFocused = focused;
        StickyKeysDisableMod.onFocusChanged(focused);
    }

    /**
     * Loads the client entrypoint that fabric.mod.json names, then reads standard input: true or
     * false is the window gaining or losing focus, close closes the client.
     */
    public static void main(String[] args) throws Exception {
        String modJson;
        try (InputStream in = MinecraftClient.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher entrypoint = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(modJson);
        if (!entrypoint.find()) {
            throw new IllegalStateException("fabric.mod.json names no client entrypoint");
        }
        ((ClientModInitializer) Class.forName(entrypoint.group(1)).getDeclaredConstructor().newInstance())
                .onInitializeClient();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            switch (line.trim()) {
                case "true", "false" -> INSTANCE.onWindowFocusChanged(Boolean.parseBoolean(line.trim()));
                case "close" -> {
                    StickyKeysDisableMod.onClientClose();
                    return;
                }
            }
        }
    }
}
