package akka.stream;

/**
 * Template, never loaded: MaterializerInstrumenter copies the marker into Akka's Materializer.
 */
public abstract class Materializer {

    public boolean cnmHasInstrumentation() {
        return true;
    }
}
