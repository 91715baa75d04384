/*
 * Marker Dismissible with no state or members of its own.
 */
package app.bridge;

public final class Dismissed implements Dismissible {
}
