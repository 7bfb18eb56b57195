/*
 * Holds a boolean that the methods read or set true under the object's lock.
 */
package app.api;

public final class BooleanFlag {
    public boolean value = false;

    public synchronized boolean getValue() {
        return value;
    }

    public synchronized void markTrue() {
        value = true;
    }
}
