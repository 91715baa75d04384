package app.audience;

/**
 * Empty abstract base with no members or constraints on subclasses.
 */
public abstract class Mode {
}
