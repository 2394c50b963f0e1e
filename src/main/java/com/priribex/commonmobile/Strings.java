/*
 * A second holder of short R.string names, each field equal to the entry it names. It overlaps
 * StringIds on cancel, no, ok and yes.
 */
package com.priribex.commonmobile;

/**
 * String ids, as R.string.
 */
public abstract class Strings {
    public static final int appName = R.string.appName;
    public static final int assetCopyFailed = R.string.assetCopyFailed;
    public static final int cancel = R.string.cancel;
    public static final int confirmMessage = R.string.confirmMessage;
    public static final int connectionFailed = R.string.connectionFailed;
    public static final int connectionLost = R.string.connectionLost;
    /**
     * PermissionsLogInFragment puts this text before the percentage with "%s - %d%%", so a
     * progress of 0.456 shows this text followed by " - 46%". The text goes in through %s, so any
     * percent sign inside it is displayed as it stands.
     */
    public static final int database_updating = R.string.database_updating;
    public static final int databaseUpdateFailed = R.string.databaseUpdateFailed;
    public static final int deletePresetTitle = R.string.deletePresetTitle;
    public static final int installPromptButton = R.string.installPromptButton;
    public static final int installPromptMessage = R.string.installPromptMessage;
    public static final int installPromptTitle = R.string.installPromptTitle;
    public static final int no = R.string.no;
    /**
     * no_internet_title and no_internet_message keep snake_case names, like database_updating, and
     * callers must use these spellings rather than camelCase.
     */
    public static final int no_internet_message = R.string.no_internet_message;
    public static final int no_internet_title = R.string.no_internet_title;
    public static final int ok = R.string.ok;
    public static final int openError = R.string.openError;
    public static final int overwritePresetTitle = R.string.overwritePresetTitle;
    public static final int pickerTitle = R.string.pickerTitle;
    public static final int save = R.string.save;
    public static final int savePresetTitle = R.string.savePresetTitle;
    public static final int sortByRank = R.string.sortByRank;
    public static final int sortByTitle = R.string.sortByTitle;
    public static final int yes = R.string.yes;
}
