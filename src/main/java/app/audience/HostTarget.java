/*
 * Stateless Host variant of Target: every HostTarget equals every other.
 */
package app.audience;

public final class HostTarget implements Target {
    public static final HostTarget INSTANCE = new HostTarget();

    @Override
    public final String toString() {
        return "Host";
    }

    @Override
    public final int hashCode() {
        // A fixed hash stays consistent with equals, which treats all instances alike.
        return -814573426;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HostTarget)) return false;
        return true;
    }
}
