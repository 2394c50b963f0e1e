package support;

import java.io.File;

public abstract class FileUtils {
    /**
     * The name without its extension: "song.mp3" gives "song".
     */
    public static String getBaseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * "song.mp3" gives "mp3", or ".mp3" with withDot; "" when there is none.
     */
    public static String getExtension(File file, boolean withDot) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(withDot ? dot : dot + 1);
    }
}
