package support;

/**
 * app.support.AppUtils under the name its callers use.
 */
public abstract class LogUtils extends app.support.AppUtils {
}
