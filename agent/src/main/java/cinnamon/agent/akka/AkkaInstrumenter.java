package cinnamon.agent.akka;

import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;

import java.util.Optional;

/**
 * Finds the Akka version that the Akka module filters share.
 */
public final class AkkaInstrumenter {

    private AkkaInstrumenter() {
    }

    /**
     * The "current" field of akka/Version$, or empty when Akka is not there.
     */
    public static Optional<Version> getAkkaVersion(Resources resources) {
        return new VersionReader("akka/Version$.class", "current").readFrom(resources);
    }
}
