package cinnamon.instrument.akka.stream;

/**
 * Doing nothing: the base that plugins extend, overriding the events they want.
 */
public class EmptyAkkaStreamInstrumentation extends AkkaStreamInstrumentation {
    @Override
    public void mapAsyncDequeue(Object holder) {
    }

    @Override
    public void mapAsyncUnorderedFutureCompleted(Object result) {
    }
}
