package flags;

/**
 * ImageAssets under the name its caller uses.
 */
public abstract class FlagAssets {
    public static String pathFor(String countryCode) {
        return ImageAssets.assetPath(countryCode);
    }
}
