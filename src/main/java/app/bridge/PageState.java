package app.bridge;

/**
 * Marker for page state. The shown values are Idle and Loaded.
 */
public interface PageState {
}
