/*
 * Gives an ExecutedLog with max 3 the ids a, b, c, d. It then checks that a is forgotten, that the
 * file is rewritten to b, c, d, and that a new log read from that file still knows b.
 */
package uz.elitehost.store;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class ExecutedLogTest {

    @Test void keepsTheNewestIdsInMemoryAndOnDisk(@TempDir File dir) throws Exception {
        File file = new File(dir, "executed.log");
        ExecutedLog log = new ExecutedLog(file, 3);
        for (String id : new String[]{ "a", "b", "c", "d" }) log.add(id);
        assertFalse(log.contains("a"));
        assertEquals(List.of("b", "c", "d"), Files.readAllLines(file.toPath()));
        assertTrue(new ExecutedLog(file, 3).contains("b"));
    }
}
