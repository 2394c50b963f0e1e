package com.priribex.commonmobile;

import java.util.ArrayList;

public interface AppLogger {

    void logDetails(Exception e, ArrayList categories, ArrayList indexes);
    void logException(Exception e);
    void logError(String message);
    void logDebug(String message);
    void logWarning(Exception e, String message);
    void logInfo(String message, Object... args);

    boolean isLoggingEnabled();

    void runWithCallback(String text, StatusCallback callback);
    void executeWithCallback(String text, DownloadListener listener);

    Class getLogClass();

    void flush();
}
