package app.cache;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named stream that FileArchive saves under its name.
 */
public interface ArchiveEntry {
    InputStream getStream() throws IOException;

    String getName();
}
