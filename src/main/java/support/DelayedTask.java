package support;

/**
 * UiRunner under the name its callers use.
 */
public abstract class DelayedTask extends UiRunner {
}
