/*
 * Gives string resources short constant names for getString and similar lookups. Each field holds
 * the same int as the R.string entry it names and has no text of its own.
 */
package com.priribex.commonmobile;

/**
 * String ids, as R.string.
 */
public abstract class StringIds {
    public static final int addAlarmFailed = R.string.addAlarmFailed;
    public static final int alarmAlreadyScheduled = R.string.alarmAlreadyScheduled;
    public static final int alarmLimitMessage = R.string.alarmLimitMessage;
    public static final int alarmLimitTitle = R.string.alarmLimitTitle;
    public static final int albums = R.string.albums;
    public static final int allTracks = R.string.allTracks;
    public static final int artists = R.string.artists;
    /**
     * best, better and good are separate resources from qualityBest, qualityBetter and
     * qualityGood, so changing one of these texts leaves its quality counterpart as it was.
     */
    public static final int best = R.string.best;
    public static final int better = R.string.better;
    /**
     * cancel, no, ok and yes also appear in Strings with the same R.string ids, so the two holders
     * resolve to identical text for these four.
     */
    public static final int cancel = R.string.cancel;
    /**
     * Singular and plural are two R.string entries, not an R.plurals resource, so nothing here
     * picks a form by count.
     */
    public static final int channelPlural = R.string.channelPlural;
    public static final int channelSingular = R.string.channelSingular;
    public static final int composers = R.string.composers;
    public static final int countryChangePending = R.string.countryChangePending;
    public static final int delete = R.string.delete;
    public static final int deleteFailed = R.string.deleteFailed;
    public static final int deleteMessage = R.string.deleteMessage;
    public static final int deleteTitle = R.string.deleteTitle;
    public static final int deviceOfflineMessage = R.string.deviceOfflineMessage;
    public static final int deviceOfflineTitle = R.string.deviceOfflineTitle;
    public static final int errorHint = R.string.errorHint;
    public static final int errorTitle = R.string.errorTitle;
    public static final int externalStorage = R.string.externalStorage;
    public static final int favourites = R.string.favourites;
    public static final int folders = R.string.folders;
    public static final int genres = R.string.genres;
    public static final int good = R.string.good;
    public static final int internalStorage = R.string.internalStorage;
    public static final int no = R.string.no;
    public static final int noColorSelected = R.string.noColorSelected;
    public static final int ok = R.string.ok;
    public static final int openSettings = R.string.openSettings;
    public static final int overlayPermissionMessage = R.string.overlayPermissionMessage;
    public static final int overlayPermissionTitle = R.string.overlayPermissionTitle;
    /**
     * qualityCustom has no counterpart among best, better and good.
     */
    public static final int qualityBest = R.string.qualityBest;
    public static final int qualityBetter = R.string.qualityBetter;
    public static final int qualityCustom = R.string.qualityCustom;
    public static final int qualityGood = R.string.qualityGood;
    public static final int queue = R.string.queue;
    public static final int radioChannels = R.string.radioChannels;
    public static final int radioGenres = R.string.radioGenres;
    public static final int radioNotice = R.string.radioNotice;
    public static final int recordingSaved = R.string.recordingSaved;
    public static final int recordingStarted = R.string.recordingStarted;
    public static final int saveFailed = R.string.saveFailed;
    public static final int shareBody = R.string.shareBody;
    public static final int shareSubject = R.string.shareSubject;
    public static final int shareTitle = R.string.shareTitle;
    /**
     * The sleep timer texts are six independent ids. sleepTimerOff and sleepTimerScheduled are
     * separate entries, not one string formatted by state.
     */
    public static final int sleepTimerLabel = R.string.sleepTimerLabel;
    public static final int sleepTimerMode = R.string.sleepTimerMode;
    public static final int sleepTimerModeMessage = R.string.sleepTimerModeMessage;
    public static final int sleepTimerOff = R.string.sleepTimerOff;
    public static final int sleepTimerScheduled = R.string.sleepTimerScheduled;
    public static final int sleepTimerTitle = R.string.sleepTimerTitle;
    public static final int trackNotOpened = R.string.trackNotOpened;
    public static final int visualizerTitle = R.string.visualizerTitle;
    public static final int years = R.string.years;
    public static final int yes = R.string.yes;
}
