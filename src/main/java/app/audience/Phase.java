package app.audience;

public abstract class Phase {
}
