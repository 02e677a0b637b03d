/*
 * Remembers the latest max ids in insertion order, both in memory and in a file with one id per
 * line, so they survive a restart. The constructor replays the file through remember. add appends
 * one line, or it rewrites the whole file when remember had to drop the oldest ids.
 */
package uz.elitehost.store;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Bajarilgan buyruq id'lari (eng yangi max tasi) — faylda, server qayta yonganda ham eslab qolinadi. */
final class ExecutedLog {

    private final File file;
    private final int max;
    private final Set<String> ids = new LinkedHashSet<>();

    ExecutedLog(File file, int max) {
        this.file = file;
        this.max = max;
        try {
            // Blank lines are skipped and the cap is applied while reading, so a longer file keeps
            // only its last max ids.
            if (file.exists()) for (String id : Files.readAllLines(file.toPath())) remember(id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized boolean contains(String id) {
        return ids.contains(id);
    }

    /** Darhol faylga yoziladi; eng eski id'lar chiqib ketsa, fayl qayta yoziladi. */
    synchronized void add(String id) {
        if (ids.contains(id)) return;
        try {
            if (remember(id)) Files.write(file.toPath(), ids);
            else Files.writeString(file.toPath(), id + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** True when the oldest ids were dropped to keep max. */
    private boolean remember(String id) {
        if (id.isBlank()) return false;
        ids.add(id);
        boolean dropped = ids.size() > max;
        // With max 3 holding a, b, c, adding d makes the size 4 and removes a, the oldest in
        // LinkedHashSet order.
        for (Iterator<String> it = ids.iterator(); ids.size() > max; ) {
            it.next();
            it.remove();
        }
        return dropped;
    }
}
