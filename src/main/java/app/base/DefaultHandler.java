package app.base;

/**
 * One shared instance that holds no fields of its own, so callers can reuse it.
 */
public final class DefaultHandler implements GateOutcome {
    public static final DefaultHandler INSTANCE = new DefaultHandler();
}
