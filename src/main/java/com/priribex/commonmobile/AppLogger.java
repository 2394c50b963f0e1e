package com.priribex.commonmobile;

import java.util.ArrayList;

public interface AppLogger {

    void logDetails(Exception e, ArrayList<String> categories, ArrayList<String> indexes);
    void logException(Exception e);
    void setUserId(String email);
    void logDebug(String message);
    void logWarning(Exception e, String message);
    void logInfo(String message, Object... args);

    boolean isLoggingEnabled();

    void runWithCallback(String text, StatusCallback callback);
    void executeWithCallback(String text, DownloadListener listener);

    Class getMainActivityClass();

    void sendActivationBroadcast();

    // The names most callers use for the methods above.
    default void error(Exception e) { logException(e); }
    default void info(String message, Object... args) { logInfo(message, args); }
    default void debug(String message) { logDebug(message); }
    // The upgrade item opens the offer, through the broadcast that sendActivationBroadcast sends.
    default void upgradeClicked() { sendActivationBroadcast(); }
}
