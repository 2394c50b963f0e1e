package flags;

import java.util.Locale;

/**
 * Where a country's flag image lies under the app's assets.
 */
public abstract class ImageAssets {
    public static String assetPath(String countryCode) {
        return "flags/" + countryCode.toLowerCase(Locale.US) + ".png";
    }
}
