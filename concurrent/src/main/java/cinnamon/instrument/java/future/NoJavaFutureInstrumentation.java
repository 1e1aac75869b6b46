package cinnamon.instrument.java.future;

/**
 * Disabled: woven futures see enabled() false and make no further call.
 */
public final class NoJavaFutureInstrumentation extends EmptyJavaFutureInstrumentation {
    @Override
    public boolean enabled() {
        return false;
    }
}
