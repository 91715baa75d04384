/*
 * Loading the class builds one Bootstrap and passes it to BootstrapHook.
 */
package app.audience;

public final class Bootstrap {
    public static int generation;

    static {
        Bootstrap bootstrap = new Bootstrap();
        new BootstrapHook(bootstrap);
    }
}
