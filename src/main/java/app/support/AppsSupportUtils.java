package app.support;

/**
 * AppUtils under the name its callers use.
 */
public abstract class AppsSupportUtils extends AppUtils {
}
