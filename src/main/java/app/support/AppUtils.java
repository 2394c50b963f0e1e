package app.support;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers for logging, sizes, streams, toasts, the keyboard and the network. They log
 * straight to android.util.Log, since the app's AppLogger calls them.
 */
public abstract class AppUtils {
    private static final String TAG = "App";

    public static void logInfo(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void debugLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logFormat(String format, Object... args) {
        logInfo(String.format(Locale.US, format, args));
    }

    public static void logError(Exception e, String message) {
        Log.e(TAG, String.valueOf(message), e);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int spToPx(int sp) {
        return Math.round(sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    public static Dimensions getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Dimensions(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getMaxScreenDimension(Context context) {
        Dimensions size = getScreenSize(context);
        return Math.max(size.width, size.height);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Bounds of text.substring(start, end) drawn with paint.
     */
    public static Dimensions measureText(String text, int start, int end, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, start, end, bounds);
        return new Dimensions(bounds.width(), bounds.height());
    }

    /**
     * Maps t from 0..1 onto from..to; with clamp the result stays between the two ends.
     */
    public static double interpolate(float from, float to, float t, boolean clamp) {
        double value = from + (double) (to - from) * t;
        return clamp ? Math.max(Math.min(from, to), Math.min(Math.max(from, to), value)) : value;
    }

    /**
     * The inverse of interpolate: where value lies between min and max, as 0..1.
     */
    public static double inverseInterpolate(float min, float max, float value, boolean clamp) {
        double t = (double) (value - min) / (max - min);
        return clamp ? Math.max(0, Math.min(1, t)) : t;
    }

    /**
     * Closes and ignores null and any exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies everything and closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Index of the first element equal to value, or -1.
     */
    public static <T> int indexOf(T[] array, T value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null ? value == null : array[i].equals(value)) return i;
        }
        return -1;
    }

    public static void showLongToast(Context context, String text, int gravity) {
        show(Toast.makeText(context, text, Toast.LENGTH_LONG), gravity);
    }

    public static void showLongToastRes(Context context, int textRes, int gravity) {
        show(Toast.makeText(context, textRes, Toast.LENGTH_LONG), gravity);
    }

    public static void showShortToastRes(Context context, int textRes, int gravity) {
        show(Toast.makeText(context, textRes, Toast.LENGTH_SHORT), gravity);
    }

    private static void show(Toast toast, int gravity) {
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static ObjectAnimator createAnimator(View target, Property<View, Float> property, int durationMs, int startDelayMs, float... values) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, values);
        animator.setDuration(durationMs);
        animator.setStartDelay(startDelayMs);
        return animator;
    }

    /**
     * A popup menu at anchor with one item per string; the caller shows it.
     */
    public static PopupMenu createPopupMenu(Context context, View anchor, String[] items, final PopupMenuCallback callback) {
        final PopupMenu popup = new PopupMenu(context, anchor);
        for (String item : items) popup.getMenu().add(item);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                callback.onItemClick(popup, item.getTitle().toString());
                return true;
            }
        });
        return popup;
    }

    public static void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Type name of the active network, e.g. "WIFI"; throws when there is none.
     */
    public static String getActiveNetworkName(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getTypeName();
    }

    public static String getTag(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk") || Build.MANUFACTURER.contains("Genymotion");
    }

    public static void openPlayStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openOwnPlayStorePage(Activity activity) {
        openPlayStorePage(activity, activity.getPackageName());
    }

    /**
     * Lets the user pick a mail app to write to email.
     */
    public static void showContactDialog(Activity activity, String email) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)), email));
    }

    public static void shareText(Activity activity, String title, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
