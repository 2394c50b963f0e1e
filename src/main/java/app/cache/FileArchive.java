/*
 * Writes each archive entry's stream as a gzip file under a directory. saveEntries passes every
 * entry name through resolveEntry, which canonicalizes the path and rejects names that land on the
 * directory itself or outside it. compressStream then copies the data in 8192-byte chunks.
 */
package app.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

abstract class FileArchive {
    private static void compressStream(InputStream inputStream, File file) throws IOException {
        // A null stream returns before the output file is created.
        if (inputStream == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        GZIPOutputStream outputStream = null;
        try {
            outputStream = new GZIPOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            // finish writes the gzip trailer before the stream is closed.
            outputStream.finish();
        } finally {
            StreamUtils.closeQuietly(outputStream);
        }
    }

    private static File resolveEntry(File dir, String name) throws IOException {
        File base = dir.getCanonicalFile();
        File target = new File(dir, name).getCanonicalFile();
        // Example: the name "../a" canonicalizes to a sibling of the directory, outside the base,
        // so IOException is thrown and the entry is skipped.
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Entry outside archive directory: " + name);
        }
        return target;
    }

    static void saveEntries(File dir, List<ArchiveEntry> list) {
        for (ArchiveEntry archiveEntry : list) {
            InputStream inputStream = null;
            try {
                inputStream = archiveEntry.getStream();
                if (inputStream != null) {
                    compressStream(inputStream, resolveEntry(dir, archiveEntry.getName()));
                }
            } catch (IOException ignored) {
                // Entries that cannot be written are skipped.
            } catch (Throwable error) {
                // Any other error closes the stream before rethrowing, which ends the whole loop.
                StreamUtils.closeQuietly(inputStream);
                throw error;
            }
            StreamUtils.closeQuietly(inputStream);
        }
    }
}
