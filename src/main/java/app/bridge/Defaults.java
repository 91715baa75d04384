/*
 * Singleton holding one shared empty ClientBinding created at class load.
 */
package app.bridge;

import app.audience.ClientBinding;

public final class Defaults  {
    public static final Defaults INSTANCE = new Defaults();

    public static final ClientBinding empty = new ClientBinding();

}
