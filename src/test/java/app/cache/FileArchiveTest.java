/*
 * Checks FileArchive.saveEntries with an entry whose name climbs out of the target folder: no file
 * may appear in the folder's parent, while the well-named entry saved alongside it must still be
 * written with content.
 */
package app.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

public class FileArchiveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each entry yields three bytes, so a saved file has a length above zero.
     */
    private static ArchiveEntry entry(final String name) {
        return new ArchiveEntry() {
            public InputStream getStream() { return new ByteArrayInputStream(new byte[]{1, 2, 3}); }
            public String getName() { return name; }
        };
    }

    @Test
    public void entryNamedOutsideItsFolderIsRefused() throws Exception {
        File dir = folder.newFolder("archive");
        FileArchive.saveEntries(dir, Arrays.asList(entry("../escaped.gz"), entry("kept.gz")));
        assertFalse(new File(folder.getRoot(), "escaped.gz").exists());
        assertTrue(new File(dir, "kept.gz").length() > 0);
    }
}
