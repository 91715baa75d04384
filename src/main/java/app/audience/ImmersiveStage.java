/*
 * ActivityEvent carrying an active flag; equals and hashCode compare that flag alone.
 */
package app.audience;

public final class ImmersiveStage extends ActivityEvent {
    public final boolean active;

    public ImmersiveStage(boolean active) {
        this.active = active;
    }

    @Override
    public final String toString() {
        return "ImmersiveStage(active=" + active + ")";
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        return Boolean.hashCode(active);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ImmersiveStage)) return false;
        ImmersiveStage other = (ImmersiveStage) obj;
        if (active != other.active) return false;
        return true;
    }
}
