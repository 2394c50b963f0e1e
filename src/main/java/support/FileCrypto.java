package support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;

public abstract class FileCrypto {
    public interface LineCallback {
        void onLine(String line);
    }

    /**
     * Calls onLine for each line of the text file. Returns null, or the exception that stopped it.
     */
    public static Exception readLines(File file, LineCallback callback) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) callback.onLine(line);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * The encrypted asset is not decoded in this build: this returns the exception that says so,
     * and writes nothing.
     */
    public static Exception decryptToFile(InputStream in, boolean flag, File out, String key, Object extra) {
        return new Exception("The encrypted asset can't be read here");
    }
}
