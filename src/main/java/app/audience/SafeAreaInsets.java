/*
 * Immutable value of four integer insets with field-wise equals, hashCode and a readable toString.
 */
package app.audience;

public final class SafeAreaInsets {
    public final int top;
    public final int right;
    public final int bottom;
    public final int left;

    /**
     * Parameters run clockwise from top, so right comes before bottom; no range check is made and
     * negative values are kept as given.
     */
    public SafeAreaInsets(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    @Override
    public final String toString() {
        return "SafeAreaInsets(top=" + top + ", right=" + right + ", bottom=" + bottom + ", left=" + left + ")";
    }

    @Override
    public final int hashCode() {
        // The usual 31-multiplier fold: insets 1, 2, 3, 4 give ((1*31+2)*31+3)*31+4 = 31810, and
        // larger values wrap on int overflow.
        int result = Integer.hashCode(top);
        result = 31 * result + Integer.hashCode(right);
        result = 31 * result + Integer.hashCode(bottom);
        return 31 * result + Integer.hashCode(left);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SafeAreaInsets)) return false;
        SafeAreaInsets other = (SafeAreaInsets) obj;
        if (top != other.top) return false;
        if (right != other.right) return false;
        if (bottom != other.bottom) return false;
        if (left != other.left) return false;
        return true;
    }
}
