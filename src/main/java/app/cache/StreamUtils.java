package app.cache;

/**
 * app.support.AppUtils under the name its callers use.
 */
abstract class StreamUtils extends app.support.AppUtils {
}
