/*
 * Marker interface with no members.
 */
package app.events;

public interface Presentable {
}
