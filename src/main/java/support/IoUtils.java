package support;

/**
 * app.support.AppUtils under the name its callers use.
 */
public abstract class IoUtils extends app.support.AppUtils {
}
