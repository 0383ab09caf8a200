/*
 * Single-method callback that is handed the object it acts on.
 */
package app.util;

public interface Disposer {
    void dispose(Object source);
}
