/*
 * Interface constant exposing the Defaults singleton to implementers.
 */
package app.bridge;

public interface Constants {
    Defaults defaults = Defaults.INSTANCE;
}
