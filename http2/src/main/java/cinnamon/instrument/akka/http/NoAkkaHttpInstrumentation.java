package cinnamon.instrument.akka.http;

/**
 * Disabled: woven code checks isEnabled and adds no telemetry.
 */
public final class NoAkkaHttpInstrumentation extends EmptyAkkaHttpInstrumentation {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isPathDirectiveMappingEnabled() {
        return false;
    }
}
