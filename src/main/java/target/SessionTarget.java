/*
 * An empty marker interface that declares no methods or constants.
 */
package target;

public interface SessionTarget {
}
