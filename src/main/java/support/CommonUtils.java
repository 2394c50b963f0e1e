package support;

/**
 * app.support.AppUtils under the name its callers use.
 */
public abstract class CommonUtils extends app.support.AppUtils {
}
