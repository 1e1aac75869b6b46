package cinnamon.instrument.akka.stream;

/**
 * Disabled: no plugin is named.
 */
public final class NoAkkaStreamInstrumentation extends EmptyAkkaStreamInstrumentation {
}
