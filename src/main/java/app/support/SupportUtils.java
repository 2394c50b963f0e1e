package app.support;

/**
 * AppUtils under the name its callers use.
 */
public abstract class SupportUtils extends AppUtils {
}
