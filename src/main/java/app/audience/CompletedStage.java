/*
 * ActivityEvent carrying a ReviewGate; equality and hashing depend on that gate alone.
 */
package app.audience;

public final class CompletedStage extends ActivityEvent {
    public final ReviewGate reviewGate;

    public CompletedStage(ReviewGate reviewGate) {
        this.reviewGate = reviewGate;
    }

    @Override
    public final String toString() {
        return "Completed(reviewGate=" + reviewGate + ")";
    }

    @Override
    public final int hashCode() {
        return reviewGate != null ? reviewGate.hashCode() : 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CompletedStage)) return false;
        CompletedStage other = (CompletedStage) obj;
        // Reference comparison means distinct but equal gates make the stages unequal; two null
        // gates compare equal and both hash to 0.
        if (reviewGate != other.reviewGate) return false;
        return true;
    }
}
