package app.bridge;

/**
 * Marker interface that declares no methods, so implementing it only tags a type.
 */
public interface Tagged {
}
