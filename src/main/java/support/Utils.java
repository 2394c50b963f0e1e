package support;

/**
 * app.support.AppUtils under the name its callers use.
 */
public abstract class Utils extends app.support.AppUtils {
}
