/*
 * Exposes the Hooks singleton to implementers as the DEFAULT constant.
 */
package app.bridge;

public interface HookProvider {
    Hooks DEFAULT = Hooks.INSTANCE;
}
