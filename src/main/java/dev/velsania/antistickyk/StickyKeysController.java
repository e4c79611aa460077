/*
 * Clears the Windows Sticky, Filter and Toggle Keys shortcut bits while any registered game window
 * has focus, and writes the captured original flags back when none does. Each operation runs
 * inside withSessionFile, which locks a shared session file, parses it into SessionState, runs a
 * task, and leaves it to that task to save or clear the file, so several clients coordinate
 * through one record. attach must succeed first: it loads user32 through JNA, captures the
 * original settings if the record holds none, and registers this process. onFocusChanged and
 * restore do nothing until then.
 */
package dev.velsania.antistickyk;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;

import org.slf4j.Logger;

final class StickyKeysController {
    /**
     * These action codes are passed to SystemParametersInfoW, and each GET/SET pair must be given
     * its matching structure type.
     */
    private static final int SPI_GETFILTERKEYS = 0x0032;
    private static final int SPI_SETFILTERKEYS = 0x0033;
    private static final int SPI_GETTOGGLEKEYS = 0x0034;
    private static final int SPI_SETTOGGLEKEYS = 0x0035;
    private static final int SPI_GETSTICKYKEYS = 0x003A;
    private static final int SPI_SETSTICKYKEYS = 0x003B;

    /**
     * These are bit masks within each structure's dwFlags. The feature-on bit, the hotkey bit and
     * the confirmation bit use the same positions in all three groups.
     */
    private static final int SKF_STICKYKEYSON = 0x00000001;
    private static final int SKF_HOTKEYACTIVE = 0x00000004;
    private static final int SKF_CONFIRMHOTKEY = 0x00000008;

    private static final int FKF_FILTERKEYSON = 0x00000001;
    private static final int FKF_HOTKEYACTIVE = 0x00000004;
    private static final int FKF_CONFIRMHOTKEY = 0x00000008;

    private static final int TKF_TOGGLEKEYSON = 0x00000001;
    private static final int TKF_HOTKEYACTIVE = 0x00000004;
    private static final int TKF_CONFIRMHOTKEY = 0x00000008;

    private final Logger logger;
    private final boolean isWindows;
    /**
     * These two values identify this process in the shared record. startedAt is 0 when the OS
     * reports no start time.
     */
    private final long processPid;
    private final long startedAt;

    private User32 user32;
    /**
     * This flag gates onFocusChanged and restore. It is set only by a successful attach and
     * cleared once a restore task reports success.
     */
    private boolean attached;

    static StickyKeysController create(Logger logger) {
        // The OS check is a case-insensitive substring test for "win" on os.name.
        boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        return new StickyKeysController(logger, isWindows);
    }

    private StickyKeysController(Logger logger, boolean isWindows) {
        this.logger = logger;
        this.isWindows = isWindows;

        ProcessHandle currentProcess = ProcessHandle.current();
        this.processPid = currentProcess.pid();
        this.startedAt = currentProcess.info().startInstant().map(Instant::toEpochMilli).orElse(0L);
    }

    /**
     * Returns false on a non-Windows OS, when user32 fails to load, or when the session task fails
     * or finds nothing to change.
     */
    synchronized boolean attach() {
        if (!isWindows) {
            logger.info("Non-Windows operating system detected; sticky keys hook disabled.");
            return false;
        }

        try {
            user32 = Native.load("user32", User32.class);
        } catch (Throwable error) {
            logger.warn("Could not load user32 library; leaving sticky keys settings unchanged.", error);
            return false;
        }

        attached = withSessionFile(this::attachSession);
        return attached;
    }

    synchronized void onFocusChanged(boolean focused) {
        if (!attached) {
            return;
        }

        // The file is re-read on every focus change so that updates from other clients are seen.
        // The record is saved even if applying the settings failed.
        withSessionFile(file -> {
            file.state.dropDeadClients();
            file.state.upsert(processPid, startedAt, focused);
            applyState(file.state, false);
            file.save();
            return true;
        });
    }

    /**
     * Because attached is cleared only on success, a failed restore can be retried by the next
     * call. The shutdown hook and onClientClose both call this method.
     */
    synchronized void restore() {
        if (!attached) {
            return;
        }

        if (withSessionFile(this::restoreSession)) {
            attached = false;
        }
    }

    private boolean attachSession(SessionFile file) throws IOException {
        SessionState state = file.state;
        state.dropDeadClients();

        // Live settings are read only when the record holds no captured originals. A second client
        // therefore reuses the originals instead of reading values that the first client has
        // already cleared.
        if (!state.loaded && !readCurrentSettings(state)) {
            return false;
        }

        if (!state.loaded) {
            return false;
        }

        // Which groups to change is decided only when no group is marked and no other client is
        // registered. For example, stickyFlags with the on bit clear and the hotkey bit set marks
        // sticky as changed, while the on bit set leaves it alone.
        if (!state.stickyChanged && !state.filterChanged && !state.toggleChanged && state.clients.isEmpty()) {
            state.stickyChanged = shouldClearHotkey(state.stickyFlags, SKF_STICKYKEYSON, SKF_HOTKEYACTIVE, SKF_CONFIRMHOTKEY);
            state.filterChanged = shouldClearHotkey(state.filterFlags, FKF_FILTERKEYSON, FKF_HOTKEYACTIVE, FKF_CONFIRMHOTKEY);
            state.toggleChanged = shouldClearHotkey(state.toggleFlags, TKF_TOGGLEKEYSON, TKF_HOTKEYACTIVE, TKF_CONFIRMHOTKEY);

            if (!state.stickyChanged && !state.filterChanged && !state.toggleChanged) {
                logger.info("Sticky/Filter/Toggle accessibility hotkeys are already disabled.");
                // With nothing to change, the file is emptied and attach reports false, so this
                // client never registers.
                file.clear();
                return false;
            }
        }

        // This client registers as focused, so applyState takes the disable path.
        state.upsert(processPid, startedAt, true);
        applyState(state, false);
        file.save();

        logger.info("Disabled accessibility hotkeys for active session.");
        return true;
    }

    private boolean restoreSession(SessionFile file) throws IOException {
        SessionState state = file.state;
        state.dropDeadClients();
        // Dead clients and this process are removed first, so an empty list means this was the
        // last client.
        state.remove(processPid, startedAt);

        // The restore is logged only when this is the last client, which is also the only case in
        // which applyState writes the originals unless every remaining client is unfocused.
        boolean success = applyState(state, state.clients.isEmpty());

        if (state.clients.isEmpty() && success) {
            file.clear();
            return true;
        }

        // The record is kept if other clients remain or the write failed. It returns false only
        // when this was the last client and the restore failed, which leaves the originals on disk
        // and the controller still attached.
        file.save();
        return success || !state.clients.isEmpty();
    }

    /**
     * Disables the hotkeys if any remaining client is focused and restores the originals
     * otherwise. Only groups marked as changed are written on either path.
     */
    private boolean applyState(SessionState state, boolean logRestore) {
        if (state.someoneFocused()) {
            return disableHotkeys(state);
        }

        return restoreHotkeys(state, logRestore);
    }

    /**
     * The three queries are independent. A failed query leaves its fields at 0, and one success is
     * enough to mark the state loaded.
     */
    private boolean readCurrentSettings(SessionState state) {
        boolean hasSuccess = false;

        StickyKeys sticky = new StickyKeys();
        if (spiGet(SPI_GETSTICKYKEYS, sticky)) {
            state.stickyFlags = sticky.dwFlags;
            hasSuccess = true;
        } else {
            logger.warn("SPI_GETSTICKYKEYS failed to retrieve settings.");
        }

        FilterKeys filter = new FilterKeys();
        if (spiGet(SPI_GETFILTERKEYS, filter)) {
            state.filterFlags = filter.dwFlags;
            state.filterWait = filter.iWaitMSec;
            state.filterDelay = filter.iDelayMSec;
            state.filterRepeat = filter.iRepeatMSec;
            state.filterBounce = filter.iBounceMSec;
            hasSuccess = true;
        } else {
            logger.warn("SPI_GETFILTERKEYS failed to retrieve settings.");
        }

        ToggleKeys toggle = new ToggleKeys();
        if (spiGet(SPI_GETTOGGLEKEYS, toggle)) {
            state.toggleFlags = toggle.dwFlags;
            hasSuccess = true;
        } else {
            logger.warn("SPI_GETTOGGLEKEYS failed to retrieve settings.");
        }

        state.loaded = hasSuccess;
        return hasSuccess;
    }

    /**
     * The &= operator does not short-circuit, so every marked group is still written after an
     * earlier failure. The result is true only if all the writes succeed.
     */
    private boolean disableHotkeys(SessionState state) {
        boolean success = true;

        if (state.stickyChanged) {
            StickyKeys sticky = new StickyKeys();
            sticky.dwFlags = clearHotkey(state.stickyFlags, SKF_STICKYKEYSON, SKF_HOTKEYACTIVE, SKF_CONFIRMHOTKEY);
            success &= spiSet(SPI_SETSTICKYKEYS, sticky);
        }

        if (state.filterChanged) {
            // The captured timing values are copied so that only the flag bits differ from the
            // originals.
            FilterKeys filter = copyFilterState(state);
            filter.dwFlags = clearHotkey(state.filterFlags, FKF_FILTERKEYSON, FKF_HOTKEYACTIVE, FKF_CONFIRMHOTKEY);
            success &= spiSet(SPI_SETFILTERKEYS, filter);
        }

        if (state.toggleChanged) {
            ToggleKeys toggle = new ToggleKeys();
            toggle.dwFlags = clearHotkey(state.toggleFlags, TKF_TOGGLEKEYSON, TKF_HOTKEYACTIVE, TKF_CONFIRMHOTKEY);
            success &= spiSet(SPI_SETTOGGLEKEYS, toggle);
        }

        if (!success) {
            logger.warn("Could not disable accessibility hotkeys.");
        }

        return success;
    }

    /**
     * Writes the captured original values back unchanged for each marked group.
     */
    private boolean restoreHotkeys(SessionState state, boolean logRestore) {
        boolean success = true;

        if (state.stickyChanged) {
            StickyKeys sticky = new StickyKeys();
            sticky.dwFlags = state.stickyFlags;
            success &= spiSet(SPI_SETSTICKYKEYS, sticky);
        }

        if (state.filterChanged) {
            success &= spiSet(SPI_SETFILTERKEYS, copyFilterState(state));
        }

        if (state.toggleChanged) {
            ToggleKeys toggle = new ToggleKeys();
            toggle.dwFlags = state.toggleFlags;
            success &= spiSet(SPI_SETTOGGLEKEYS, toggle);
        }

        if (!success) {
            logger.warn("Could not restore original accessibility settings.");
        } else if (logRestore) {
            logger.info("Restored original accessibility settings.");
        }

        return success;
    }

    private static FilterKeys copyFilterState(SessionState state) {
        FilterKeys filter = new FilterKeys();
        filter.dwFlags = state.filterFlags;
        filter.iWaitMSec = state.filterWait;
        filter.iDelayMSec = state.filterDelay;
        filter.iRepeatMSec = state.filterRepeat;
        filter.iBounceMSec = state.filterBounce;
        return filter;
    }

    /**
     * Returns true only when the feature is off and either shortcut bit is set. For example, 0x0C
     * gives true, 0x0D gives false because the feature is on, and 0x00 gives false.
     */
    static boolean shouldClearHotkey(int flags, int onFlag, int hotkeyFlag, int confirmFlag) {
        if ((flags & onFlag) != 0) {
            return false;
        }

        return (flags & (hotkeyFlag | confirmFlag)) != 0;
    }

    /**
     * The flags are returned unchanged while the feature is on. Otherwise both shortcut bits are
     * cleared, so 0x0E becomes 0x02.
     */
    static int clearHotkey(int flags, int onFlag, int hotkeyFlag, int confirmFlag) {
        if ((flags & onFlag) != 0) {
            return flags;
        }

        return flags & ~hotkeyFlag & ~confirmFlag;
    }

    @FunctionalInterface
    private interface SessionFileTask {
        boolean execute(SessionFile file) throws Exception;
    }

    /**
     * Pairs the open, locked file with the state parsed from it. It is valid only inside a
     * withSessionFile task.
     */
    private static class SessionFile {
        final RandomAccessFile raf;
        final SessionState state;

        SessionFile(RandomAccessFile raf, SessionState state) {
            this.raf = raf;
            this.state = state;
        }

        void save() throws IOException {
            byte[] bytes = state.toBytes();
            raf.seek(0);
            raf.write(bytes);
            // Truncation removes leftover bytes when the new text is shorter than the old content.
            // force then pushes the data and metadata to disk before the lock is released.
            raf.setLength(bytes.length);
            raf.getChannel().force(true);
        }

        void clear() throws IOException {
            // An empty file reads back as a fresh state with loaded false.
            raf.setLength(0);
            raf.getChannel().force(true);
        }
    }

    /**
     * The exclusive lock blocks until other processes release it. The file and lock close after
     * the task returns, and any exception, including an unsupported version, is logged and
     * reported as false.
     */
    private boolean withSessionFile(SessionFileTask task) {
        Path path = getSessionFilePath();

        try {
            Files.createDirectories(path.getParent());

            try {
                // The file is created if it is missing, and an existing file is left as it is.
                Files.createFile(path);
            } catch (FileAlreadyExistsException ignored) {
            }

            try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
                 FileLock lock = file.getChannel().lock()) {

                byte[] contentBytes = new byte[(int) file.length()];

                if (contentBytes.length > 0) {
                    file.readFully(contentBytes);
                }

                return task.execute(new SessionFile(file, SessionState.fromBytes(contentBytes)));
            }
        } catch (Exception error) {
            logger.warn("Failed to lock or update session state file.", error);
            return false;
        }
    }

    private static Path getSessionFilePath() {
        // The file goes under APPDATA when it is set and not blank, and under user.home otherwise.
        String appDataDir = System.getenv("APPDATA");
        if (appDataDir != null && !appDataDir.isBlank()) {
            return Path.of(appDataDir, "sticky_keys_disable", "session.state");
        }

        return Path.of(System.getProperty("user.home"), "sticky_keys_disable", "session.state");
    }

    /**
     * Throwable is caught so that native or linkage errors become a false result instead of
     * propagating.
     */
    private boolean spiGet(int action, Structure data) {
        try {
            return user32.SystemParametersInfoW(action, data.size(), data, 0);
        } catch (Throwable error) {
            logger.warn("SystemParametersInfo query failed for action {}", action, error);
            return false;
        }
    }

    private boolean spiSet(int action, Structure data) {
        try {
            return user32.SystemParametersInfoW(action, data.size(), data, 0);
        } catch (Throwable error) {
            logger.warn("SystemParametersInfo update failed for action {}", action, error);
            return false;
        }
    }

    /**
     * The last argument is always passed as 0, so no SPIF update or broadcast flags are requested.
     */
    interface User32 extends StdCallLibrary {
        boolean SystemParametersInfoW(int action, int size, Structure data, int flags);
    }

    @Structure.FieldOrder({"cbSize", "dwFlags"})
    public static class StickyKeys extends Structure {
        // size() is evaluated at construction, so cbSize carries the structure's native byte size
        // as the API requires.
        public int cbSize = size();
        public int dwFlags;
    }

    @Structure.FieldOrder({"cbSize", "dwFlags"})
    public static class ToggleKeys extends Structure {
        public int cbSize = size();
        public int dwFlags;
    }

    /**
     * The field order fixes the native memory layout, so it must not be reordered.
     */
    @Structure.FieldOrder({"cbSize", "dwFlags", "iWaitMSec", "iDelayMSec", "iRepeatMSec", "iBounceMSec"})
    public static class FilterKeys extends Structure {
        public int cbSize = size();
        public int dwFlags;
        public int iWaitMSec;
        public int iDelayMSec;
        public int iRepeatMSec;
        public int iBounceMSec;
    }
}
