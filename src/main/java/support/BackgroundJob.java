/*
 * One unit of work that takes any arguments and returns any result.
 */
package support;

public interface BackgroundJob {
    Object run(Object... args);
}
