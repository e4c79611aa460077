/*
 * Drives StickyKeysDisableMod through start, focus changes and close as the game would, with
 * Native.load for user32 answered by a lambda that keeps the settings in this class's fields. Each
 * test points user.home at a temporary directory, so the mod's session.state lands there, and
 * reads it back through SessionState to check the recorded clients and originals. After each test
 * the client is closed and the client stub's focus reset to true, because the mod's entry points
 * are static and the stub is a single shared instance.
 */
package dev.velsania.antistickyk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Native;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.MinecraftClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Each job through the mod as the game joins it, with Windows' user32 stood in by memory.
 */
class StickyKeysDisableModTest {
    // Sticky Keys off with hotkey and confirm bits, and the bits left once those are cleared.
    private static final int ORIGINAL = 0x0E;
    private static final int CLEARED = 0x02;

    /**
     * Counts Native.load calls for user32; the first test expects one after two starts, showing a
     * second start does nothing.
     */
    private int loads;
    private int sticky;
    private int filter;
    private int toggle;
    /**
     * FilterKeys wait, delay, repeat and bounce times in that order, checked after focus loss to
     * show they are written back unchanged.
     */
    private final int[] filterTimings = {1000, 500, 300, 100};

    // Answers SPI_GET*/SPI_SET* by reading or writing the passed structure's fields.
    private final StickyKeysController.User32 user32 = (action, size, data, flags) -> {
        // Each get action and its set action differ by one: the lower code copies the field into
        // the passed structure, the higher one stores the structure's value, so a get after a set
        // returns what was set.
        switch (action) {
            case 0x3A -> ((StickyKeysController.StickyKeys) data).dwFlags = sticky;
            case 0x3B -> sticky = ((StickyKeysController.StickyKeys) data).dwFlags;
            case 0x34 -> ((StickyKeysController.ToggleKeys) data).dwFlags = toggle;
            case 0x35 -> toggle = ((StickyKeysController.ToggleKeys) data).dwFlags;
            case 0x32 -> {
                StickyKeysController.FilterKeys keys = (StickyKeysController.FilterKeys) data;
                keys.dwFlags = filter;
                keys.iWaitMSec = filterTimings[0];
                keys.iDelayMSec = filterTimings[1];
                keys.iRepeatMSec = filterTimings[2];
                keys.iBounceMSec = filterTimings[3];
            }
            case 0x33 -> {
                StickyKeysController.FilterKeys keys = (StickyKeysController.FilterKeys) data;
                filter = keys.dwFlags;
                filterTimings[0] = keys.iWaitMSec;
                filterTimings[1] = keys.iDelayMSec;
                filterTimings[2] = keys.iRepeatMSec;
                filterTimings[3] = keys.iBounceMSec;
            }
            default -> {
                return false;
            }
        }
        return true;
    };

    private Path sessionFile;

    @BeforeEach
    void useTempHome(@TempDir Path home) {
        // Redirecting user.home per test keeps each test's session file separate and absent at
        // start.
        System.setProperty("user.home", home.toString());
        sessionFile = home.resolve("sticky_keys_disable").resolve("session.state");
    }

    @AfterEach
    void closeClient() {
        StickyKeysDisableMod.onClientClose();
        MinecraftClient.getInstance().onWindowFocusChanged(true);
    }

    private void start(String osName) {
        String realOsName = System.getProperty("os.name");
        // Only Native.load with "user32" is intercepted; every other Native call runs for real.
        // The mock closes after onInitializeClient, so later focus and close calls reach the
        // lambda only through the instance the mod kept from start.
        try (MockedStatic<Native> ignored = Mockito.mockStatic(Native.class, invocation -> {
            if (invocation.getMethod().getName().equals("load") && "user32".equals(invocation.getArgument(0))) {
                loads++;
                return user32;
            }
            return invocation.callRealMethod();
        })) {
            // os.name is set only for initialization and restored in finally, so a Linux run
            // cannot leak into later tests.
            System.setProperty("os.name", osName);
            new StickyKeysDisableMod().onInitializeClient();
        } finally {
            System.setProperty("os.name", realOsName);
        }
    }

    private SessionState session() throws Exception {
        return SessionState.fromBytes(Files.readAllBytes(sessionFile));
    }

    @Test
    void startClearsHotkeysWhileFocusedAndCloseWritesOriginalsBack() throws Exception {
        sticky = ORIGINAL;
        filter = 0x0C;
        toggle = 0x0D;
        start("Windows 10");
        start("Windows 10");

        assertEquals(1, loads, "a second start is ignored");
        assertEquals(CLEARED, sticky);
        assertEquals(0x00, filter);
        assertEquals(0x0D, toggle, "a feature that is on stays untouched");
        SessionState state = session();
        assertEquals(ProcessHandle.current().pid(), state.clients.get(0).pid);
        assertTrue(state.clients.get(0).focused);

        // Losing focus writes the originals back, all four filter timings included; regaining
        // focus clears the bits again.
        StickyKeysDisableMod.onFocusChanged(false);
        assertEquals(ORIGINAL, sticky);
        assertEquals(0x0C, filter);
        assertArrayEquals(new int[] {1000, 500, 300, 100}, filterTimings);
        StickyKeysDisableMod.onFocusChanged(true);
        assertEquals(CLEARED, sticky);

        // Close restores the originals and, with no other client recorded, leaves the session file
        // empty.
        StickyKeysDisableMod.onClientClose();
        assertEquals(ORIGINAL, sticky);
        assertEquals(0, Files.size(sessionFile));
    }

    @Test
    void startAppliesTheWindowFocusTheClientAnswers() throws Exception {
        sticky = ORIGINAL;
        // The stub reports no focus before start, so start must leave the bits as found and record
        // this client as unfocused.
        MinecraftClient.getInstance().onWindowFocusChanged(false);
        start("Windows 10");

        assertEquals(ORIGINAL, sticky);
        assertFalse(session().clients.get(0).focused);
    }

    @Test
    void hotkeysAlreadyOffLeaveSettingsAloneAndStayDetached() throws Exception {
        // A file without originals still makes the client read the live settings.
        Files.createDirectories(sessionFile.getParent());
        Files.writeString(sessionFile, "v=1\n");
        sticky = CLEARED;
        filter = 0x0D;
        start("Windows 10");

        // With nothing to change, start leaves the file empty and later focus changes alter
        // neither setting.
        assertEquals(0, Files.size(sessionFile));
        StickyKeysDisableMod.onFocusChanged(false);
        StickyKeysDisableMod.onFocusChanged(true);
        assertEquals(CLEARED, sticky);
        assertEquals(0x0D, filter);
    }

    @Test
    void otherOperatingSystemStaysInert() {
        sticky = ORIGINAL;
        start("Linux");

        StickyKeysDisableMod.onFocusChanged(true);
        StickyKeysDisableMod.onClientClose();
        assertEquals(ORIGINAL, sticky);
        assertFalse(Files.exists(sessionFile));
    }

    @Test
    void laterClientReusesSavedOriginalsAndLeavesTheOthers() throws Exception {
        // Using the live parent pid gives another running client; the trailing 1 in its entry
        // marks it focused.
        long otherPid = ProcessHandle.current().parent().orElseThrow().pid();
        Files.createDirectories(sessionFile.getParent());
        Files.writeString(sessionFile, "v=1\nstickyFlags=14\nstickyModified=true\ni=" + otherPid + ":0:1\n");
        // The other client has already changed the live value.
        sticky = CLEARED;
        start("Windows 10");

        StickyKeysDisableMod.onFocusChanged(false);
        assertEquals(CLEARED, sticky, "the other client is focused");

        // Flipping the other client's focused field to 0 leaves no focused client, so this
        // client's focus loss now writes the saved 14 back.
        Files.writeString(sessionFile, Files.readString(sessionFile).replace(otherPid + ":0:1", otherPid + ":0:0"));
        StickyKeysDisableMod.onFocusChanged(false);
        assertEquals(ORIGINAL, sticky);

        // On close only this client's entry goes; the saved original and the other client stay.
        StickyKeysDisableMod.onClientClose();
        SessionState state = session();
        assertEquals(ORIGINAL, state.stickyFlags);
        assertEquals(1, state.clients.size());
        assertEquals(otherPid, state.clients.get(0).pid);
    }

    @Test
    void sessionOfAnotherVersionIsRefused() throws Exception {
        Files.createDirectories(sessionFile.getParent());
        // A version other than 1 makes the mod leave both the settings and the file exactly as
        // found.
        Files.writeString(sessionFile, "v=2\nstickyFlags=14\n");
        sticky = ORIGINAL;
        start("Windows 10");

        StickyKeysDisableMod.onFocusChanged(true);
        assertEquals(ORIGINAL, sticky);
        assertEquals("v=2\nstickyFlags=14\n", Files.readString(sessionFile));
    }

    @Test
    void featureThatIsOnIsNotChanged() {
        // The start test covers features that are off; one that is on keeps its flags as they are.
        assertFalse(StickyKeysController.shouldClearHotkey(0x0D, 0x01, 0x04, 0x08));
        assertEquals(0x0F, StickyKeysController.clearHotkey(0x0F, 0x01, 0x04, 0x08));
    }

    @Test
    void modJsonNamesTheEntrypointAndExistingMixins() throws Exception {
        String modJson = resource("/fabric.mod.json");
        // Only the first entry of the client array is used, and it must build through its
        // no-argument constructor into a ClientModInitializer.
        Class<?> entrypoint = Class.forName(firstListed(modJson, "client"));
        assertTrue(entrypoint.getDeclaredConstructor().newInstance() instanceof ClientModInitializer);

        String mixins = resource("/" + firstListed(modJson, "mixins"));
        Matcher mixinPackage = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(mixins);
        assertTrue(mixinPackage.find());
        // The mixin class is loaded with initialize set to false, so only its presence under the
        // declared package is checked.
        Class.forName(mixinPackage.group(1) + "." + firstListed(mixins, "client"), false, getClass().getClassLoader());
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = StickyKeysDisableModTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String firstListed(String json, String key) {
        // The pattern matches the quoted key, a colon and the opening bracket, then captures the
        // first quoted string; a missing key fails the test with the key as message.
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(matcher.find(), key);
        return matcher.group(1);
    }
}
