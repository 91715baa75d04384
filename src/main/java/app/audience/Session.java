/*
 * Two static volatile strings, visible across threads without locking, initially null.
 */
package app.audience;

public abstract class Session {
    public static volatile String lastLoadUrl;
    public static volatile String lastMessage;
}
