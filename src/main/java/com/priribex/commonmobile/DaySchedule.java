/*
 * Holds one time-of-day schedule with a flag for each weekday and works out when it fires next.
 * With no weekday set it runs once, today or tomorrow depending on whether the time has passed;
 * with any day set it repeats weekly. resolveMode picks the case, and describe and
 * nextTriggerMillis both follow it. toJson and the JSON constructor round-trip every field under
 * one-letter keys.
 */
package com.priribex.commonmobile;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaySchedule {

    /**
     * One-letter JSON keys shared by toJson and the JSON constructor; changing one breaks reading
     * of stored data.
     */
    private final String tagA = "a",  tagB = "b",  tagC = "c",  tagD = "d",  tagE = "e",  tagF = "f",  tagG = "g",  tagH = "h";
    /**
     * Index 0 is Sunday, matching days[] and Calendar.DAY_OF_WEEK minus 1.
     */
    private final String[] dayNames = {"SUN","MON","TUE","WED","THU","FRI","SAT"};

    public int          id;
    public boolean      enabled;
    public int          hour;
    public int          minute;
    /**
     * Seven flags with index 0 as Sunday; any true entry makes the schedule repeat weekly.
     */
    public boolean[]    days;
    public String       label;
    public String       note;
    /**
     * Starts at 1.0 in both constructors.
     */
    public double       weight;

    public enum RepeatMode {EverySpecificDay, TodayOnly, TomorrowOnly}

    // CONSTRUCTOR
    public DaySchedule(int id, int hour, int minute, String label, String note)
    {
        // A new schedule has every day false, so it starts as a one-shot until days are set.
        days        = new boolean[7];
        this.label  = "";
        this.note   = "";
        this.weight = 1.0d;

        this.id      = id;
        this.enabled = true;
        this.hour    = hour;
        this.minute  = minute;
        for (int i=0; i<7; i++) days[i] = false;
        this.label = label;
        this.note  = note;
    }

    /**
     * Any set day means weekly repeat; otherwise it compares seconds since midnight with the
     * scheduled time.
     */
    public RepeatMode resolveMode() {
        for (int i=0; i<7; i++) {
            if (days[i]) return RepeatMode.EverySpecificDay;
        }

        Calendar currentTime     = Calendar.getInstance();
        int      secondsPassed   = currentTime.get(Calendar.SECOND);
        secondsPassed           += currentTime.get(Calendar.MINUTE) * 60;
        secondsPassed           += currentTime.get(Calendar.HOUR_OF_DAY) * 60 * 60;
        int      timeInSchedule  = this.hour * 60 * 60 + this.minute * 60;

        // Now 10:30:15 is 37815 s against 37800 s for 10:30, so it moves to tomorrow; at exactly
        // 10:30:00 it stays today.
        if (secondsPassed > timeInSchedule) return RepeatMode.TomorrowOnly;
        else return RepeatMode.TodayOnly;
    }

    public String describe(Context context) {
        RepeatMode   mode = resolveMode();

        if (mode == RepeatMode.TodayOnly) return context.getString(R.string.today);
        if (mode == RepeatMode.TomorrowOnly) return context.getString(R.string.tomorrow);

        // Each abbreviation has 3 characters and each separator 2, so all seven days give 7*3 +
        // 6*2 = 33, the length checked below.
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<7; i++) {
            if (days[i]) builder.append(builder.length() == 0 ? dayNames[i] : ", " + dayNames[i]);
        }

        // all seven days listed
        if (builder.length() == 33) return context.getString(R.string.every_day);
        return builder.toString();
    }

    /**
     * Returns the next firing time in epoch milliseconds at zero seconds, following the mode from
     * resolveMode.
     */
    Long nextTriggerMillis() {
        Calendar    currentTime     = Calendar.getInstance();
        RepeatMode  mode            = resolveMode();

        if (mode == RepeatMode.TodayOnly) {
            currentTime.set(Calendar.HOUR_OF_DAY, hour);
            currentTime.set(Calendar.MINUTE, minute);
            currentTime.set(Calendar.SECOND, 0);
            currentTime.set(Calendar.MILLISECOND, 0);
            return  currentTime.getTimeInMillis() ;
        }

        if (mode == RepeatMode.TomorrowOnly) {
            currentTime.add(Calendar.DATE, 1);
            currentTime.set(Calendar.HOUR_OF_DAY, hour);
            currentTime.set(Calendar.MINUTE, minute);
            currentTime.set(Calendar.SECOND, 0);
            currentTime.set(Calendar.MILLISECOND, 0);
            return  currentTime.getTimeInMillis() ;
        }

        int currentHour             = currentTime.get(Calendar.HOUR_OF_DAY);
        int currentMinute           = currentTime.get(Calendar.MINUTE);
        // 1 when today's time is still ahead to the minute, so today can count; at the exact
        // minute or later the search starts tomorrow.
        int relevantDayAdd          = ((this.hour * 60 + this.minute) > (currentHour * 60 + currentMinute)) ? 1 : 0;
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives today's index, while
        // subtracting 0 gives tomorrow's.
        int    scheduledDaysInWeek  = currentTime.get(Calendar.DAY_OF_WEEK) - relevantDayAdd;
        // Saturday with no day subtracted gives 7, which wraps to Sunday's index 0.
        if (scheduledDaysInWeek >= 7) scheduledDaysInWeek = 0;
        // The day offset matches the starting index: 0 when starting from today, 1 when starting
        // from tomorrow.
        int triggerDatesHop   = 1 - relevantDayAdd;
        // Stops because the weekly mode means at least one flag is set. Wednesday 09:00 with only
        // Monday at 08:00 starts at Thursday with offset 1 and steps through Friday, Saturday and
        // Sunday to Monday with offset 5.
        while (!days[scheduledDaysInWeek]) {
            scheduledDaysInWeek++;
            if (scheduledDaysInWeek >= 7) scheduledDaysInWeek = 0;
            triggerDatesHop++;
        }
        currentTime.add(Calendar.DATE, triggerDatesHop);
        currentTime.set(Calendar.HOUR_OF_DAY, hour);
        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);
        return  currentTime.getTimeInMillis() ;
    }

    /**
     * The days go out as a seven-element boolean array under "e".
     */
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(tagA, this.id);
        jsonObject.put(tagB, this.enabled);
        jsonObject.put(tagC, this.hour);
        jsonObject.put(tagD, this.minute);

        JSONArray array = new JSONArray();
        for (int i=0; i<7; i++) array.put(i, this.days[i]);
        jsonObject.put(tagE, array);

        jsonObject.put(tagF, this.label);
        jsonObject.put(tagG, this.note);
        jsonObject.put(tagH, this.weight);

        return jsonObject.toString();
    }

    // CONSTRUCTOR - BY JSON
    public DaySchedule(String jsonString) throws JSONException {
        // Defaults are set first, but a missing key, a wrong type or a days array shorter than
        // seven throws instead of falling back to them.
        this.id     = 0;
        enabled     = true;
        hour        = 0;
        minute      = 0;
        days        = new boolean[7];
        label       = "";
        note        = "";
        weight      = 1.0d;

        JSONObject jsonObject = new JSONObject(jsonString);
        this.id         = jsonObject.getInt(tagA);
        this.enabled    = jsonObject.getBoolean(tagB);
        this.hour       = jsonObject.getInt(tagC);
        this.minute     = jsonObject.getInt(tagD);

        JSONArray array = jsonObject.getJSONArray(tagE);
        // Each entry must be a JSON boolean, or the cast fails.
        for (int i=0; i<7; i++) this.days[i] = (boolean)array.get(i);

        this.label      = jsonObject.getString(tagF);
        this.note       = jsonObject.getString(tagG);
        this.weight     = jsonObject.getDouble(tagH);
    }

    public String getIdString() { return Integer.toString(id); }
}
