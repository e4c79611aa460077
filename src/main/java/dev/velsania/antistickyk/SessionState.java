/*
 * Holds the session record that all running game clients share through one file. It keeps the
 * accessibility flags captured before any change, which of the three feature groups were altered,
 * and the clients still registered along with their focus. fromBytes parses the line-based
 * key=value text and toBytes writes it back. Callers load the record, prune clients whose process
 * is gone, upsert or remove the current process, then save. loaded only becomes true when a
 * stickyFlags line is read, so an empty or fresh record means the original settings have not been
 * captured yet.
 */
package dev.velsania.antistickyk;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

final class SessionState {
    static final int VERSION = 1;

    /**
     * Also set by the controller after it reads the live settings, and that read can succeed for
     * only some of the three groups.
     */
    boolean loaded;
    int stickyFlags;
    int filterFlags;
    int filterWait;
    int filterDelay;
    int filterRepeat;
    int filterBounce;
    int toggleFlags;
    /**
     * These flags mark which groups the controller writes when it disables and when it restores.
     * Groups left false are never touched.
     */
    boolean stickyChanged;
    boolean filterChanged;
    boolean toggleChanged;
    /**
     * Each client is identified by pid plus start time, so a recycled pid with a different start
     * time counts as a different client.
     */
    final List<OpenClient> clients = new ArrayList<>();

    /**
     * Removal goes through the iterator so the list can shrink during the scan without a
     * ConcurrentModificationException.
     */
    void dropDeadClients() {
        Iterator<OpenClient> iterator = clients.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().stillRunning()) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns true if at least one registered client, this one included, has focus. The controller
     * keeps hotkeys disabled exactly in that case.
     */
    boolean someoneFocused() {
        for (OpenClient client : clients) {
            if (client.focused) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removing any entry with the same pid and start time first keeps at most one entry per
     * process. A focus update therefore replaces the old entry and moves it to the end of the
     * list.
     */
    void upsert(long pid, long startedAt, boolean focused) {
        remove(pid, startedAt);
        clients.add(new OpenClient(pid, startedAt, focused));
    }

    void remove(long pid, long startedAt) {
        clients.removeIf(client -> client.pid == pid && client.startedAt == startedAt);
    }

    /**
     * Null or empty input yields a default state with loaded false and no clients. Unknown keys
     * are ignored.
     */
    static SessionState fromBytes(byte[] raw) {
        SessionState state = new SessionState();
        if (raw == null || raw.length == 0) {
            return state;
        }

        String content = new String(raw, StandardCharsets.UTF_8);
        // \R matches any line break, so files with CRLF endings parse the same way.
        for (String line : content.split("\\R")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            int equalsIndex = line.indexOf('=');
            // A result of -1 means the line has no '=' and 0 means the key is empty; both lines
            // are skipped.
            if (equalsIndex <= 0) {
                continue;
            }

            String key = line.substring(0, equalsIndex);
            String value = line.substring(equalsIndex + 1);

            switch (key) {
                // A non-numeric version parses to 0 and is rejected as well. The exception escapes
                // fromBytes, and the controller's file wrapper turns it into a failed task.
                case "v" -> {
                    int version = parseIntOrDefault(value, 0);
                    if (version != VERSION) {
                        throw new IllegalArgumentException("Unsupported session version: " + value);
                    }
                }
                case "stickyFlags" -> { state.stickyFlags = parseIntOrDefault(value, 0); state.loaded = true; }
                case "filterFlags" -> state.filterFlags = parseIntOrDefault(value, 0);
                case "filterWait" -> state.filterWait = parseIntOrDefault(value, 0);
                case "filterDelay" -> state.filterDelay = parseIntOrDefault(value, 0);
                case "filterRepeat" -> state.filterRepeat = parseIntOrDefault(value, 0);
                case "filterBounce" -> state.filterBounce = parseIntOrDefault(value, 0);
                case "toggleFlags" -> state.toggleFlags = parseIntOrDefault(value, 0);
                // Both key spellings are accepted, and toBytes writes the Modified form.
                case "stickyChanged", "stickyModified" -> state.stickyChanged = parseBoolean(value);
                case "filterChanged", "filterModified" -> state.filterChanged = parseBoolean(value);
                case "toggleChanged", "toggleModified" -> state.toggleChanged = parseBoolean(value);
                // Both keys are accepted. A malformed client line is dropped silently instead of
                // failing the whole parse.
                case "client", "i" -> {
                    OpenClient client = OpenClient.parse(value);
                    if (client != null) {
                        state.clients.add(client);
                    }
                }
            }
        }

        return state;
    }

    byte[] toBytes() {
        StringBuilder builder = new StringBuilder();
        // The version line comes first, so a record written here always passes the check in
        // fromBytes.
        builder.append("v=").append(VERSION).append('\n');
        builder.append("stickyFlags=").append(stickyFlags).append('\n');
        builder.append("filterFlags=").append(filterFlags).append('\n');
        builder.append("filterWait=").append(filterWait).append('\n');
        builder.append("filterDelay=").append(filterDelay).append('\n');
        builder.append("filterRepeat=").append(filterRepeat).append('\n');
        builder.append("filterBounce=").append(filterBounce).append('\n');
        builder.append("toggleFlags=").append(toggleFlags).append('\n');
        builder.append("stickyModified=").append(stickyChanged).append('\n');
        builder.append("filterModified=").append(filterChanged).append('\n');
        builder.append("toggleModified=").append(toggleChanged).append('\n');

        for (OpenClient client : clients) {
            builder.append("i=").append(client.toLine()).append('\n');
        }

        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Input is trimmed before parsing, so " 7 " gives 7, while "x" or an out-of-range number gives
     * the default.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * "TRUE" and "1" give true. Any other text, such as "yes" or "2", gives false.
     */
    private static boolean parseBoolean(String value) {
        String trimmed = value.trim();
        return trimmed.equalsIgnoreCase("true") || trimmed.equals("1");
    }

    static class OpenClient {
        final long pid;
        final long startedAt;
        boolean focused;

        OpenClient(long pid, long startedAt, boolean focused) {
            this.pid = pid;
            this.startedAt = startedAt;
            this.focused = focused;
        }

        /**
         * The client is dropped if its pid is no longer alive. A start time of 0 or less was
         * unknown when recorded, so the pid alone is accepted. If the OS reports no start instant
         * now, the client is also kept. Otherwise the start time must match to the millisecond.
         */
        boolean stillRunning() {
            Optional<ProcessHandle> processHandle = ProcessHandle.of(pid);
            if (processHandle.isEmpty() || !processHandle.get().isAlive()) {
                return false;
            }

            if (startedAt <= 0) {
                return true;
            }

            Optional<Instant> startInstant = processHandle.get().info().startInstant();
            return startInstant.isEmpty() || startInstant.get().toEpochMilli() == startedAt;
        }

        String toLine() {
            // For example, pid 1234, start time 5000 and focused produce "1234:5000:1".
            return pid + ":" + startedAt + ":" + (focused ? "1" : "0");
        }

        /**
         * The split limit of 3 leaves any further colons in the third part. "1234:5000:1" and
         * "1234:5000:true" are read as focused, "1234:5000" gives null, and a non-numeric pid or
         * time also gives null.
         */
        static OpenClient parse(String value) {
            String[] parts = value.split(":", 3);
            if (parts.length != 3) {
                return null;
            }

            try {
                long pid = Long.parseLong(parts[0]);
                long startedAt = Long.parseLong(parts[1]);
                boolean focused = parts[2].equals("1") || Boolean.parseBoolean(parts[2]);
                return new OpenClient(pid, startedAt, focused);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }
}
