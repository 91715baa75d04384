/*
 * OverlayState recording an active flag; equality and hashing depend on that flag alone.
 */
package app.audience;

public final class ImmersiveOverlay extends OverlayState {
    public final boolean active;

    public ImmersiveOverlay(boolean active) {
        this.active = active;
    }

    @Override
    public final String toString() {
        return "ImmersiveStage(active=" + active + ")";
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode yields 1231 for true and 1237 for false, so there are just two possible
        // hashes.
        return Boolean.hashCode(active);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ImmersiveOverlay)) return false;
        ImmersiveOverlay other = (ImmersiveOverlay) obj;
        if (active != other.active) return false;
        return true;
    }
}
