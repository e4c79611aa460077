/*
 * Checks SessionState's text form through fromBytes and toBytes: which lines parsing keeps or
 * skips, that written text parses back to the same text, and how dropDeadClients prunes client
 * entries. Each state comes from a literal string or set fields, so no file is touched.
 */
package dev.velsania.antistickyk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SessionStateTest {
    private static SessionState read(String content) {
        return SessionState.fromBytes(content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readingSkipsNoiseAndTakesBothSpellings() {
        // A later key wins (stickyFlags ends at 14), a bad number reads as 0, "1" and "TRUE" count
        // as true but "yes" does not, and both i= and client= give clients while entries with a
        // bad or missing field are skipped.
        SessionState state = read("# comment\nno equals sign\n=5\nunknown=3\nstickyFlags=1\nstickyFlags=14\r\n"
                + "filterWait=oops\nfilterBounce=7\nstickyChanged=TRUE\nfilterModified=1\ntoggleModified=yes\n"
                + "i=10:20:1\nclient=11:0:0\ni=12:bad:1\ni=13:0\n");

        assertTrue(state.loaded);
        assertEquals(14, state.stickyFlags);
        assertEquals(0, state.filterWait);
        assertEquals(7, state.filterBounce);
        assertTrue(state.stickyChanged);
        assertTrue(state.filterChanged);
        assertFalse(state.toggleChanged);
        assertEquals(2, state.clients.size());
        assertEquals("10:20:1", state.clients.get(0).toLine());
        assertEquals("11:0:0", state.clients.get(1).toLine());
        // A text holding only a filterFlags line reads as not loaded.
        assertFalse(read("filterFlags=3\n").loaded);
    }

    @Test
    void writtenStateReadsBack() {
        SessionState state = new SessionState();
        state.stickyFlags = 14;
        state.filterFlags = 12;
        state.filterWait = 1000;
        state.filterDelay = 500;
        state.filterRepeat = 300;
        state.filterBounce = 100;
        state.toggleFlags = 4;
        state.filterChanged = true;
        state.upsert(10, 20, true);
        // The second upsert with the same two numbers replaces the first, so one client remains
        // and it is unfocused.
        state.upsert(10, 20, false);

        SessionState copy = SessionState.fromBytes(state.toBytes());
        assertEquals(new String(state.toBytes(), StandardCharsets.UTF_8), new String(copy.toBytes(), StandardCharsets.UTF_8));
        assertTrue(copy.loaded);
        assertFalse(copy.someoneFocused());
        assertEquals(1, copy.clients.size());
    }

    @Test
    void deadClientsAreDropped() {
        ProcessHandle parent = ProcessHandle.current().parent().orElseThrow();
        // The parent's pid is alive, while the test's own pid and Long.MAX_VALUE are expected to
        // go.
        SessionState state = read("i=" + parent.pid() + ":0:1\ni=" + ProcessHandle.current().pid() + ":1:1\n"
                + "i=" + Long.MAX_VALUE + ":0:1\n");

        state.dropDeadClients();
        assertEquals(1, state.clients.size());
        assertEquals(parent.pid(), state.clients.get(0).pid);
    }
}
