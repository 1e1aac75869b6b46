/*
 * Checks which support jars each library's selectFor picks, shown through toString, and when it
 * returns null: a version below the minimum or above the range, or a Scala version other than 2.12
 * and 2.13. Where a variant is given, the variant name also appears in the jar name, and the SPI
 * jar name is checked for those cases.
 */
package cinnamon.agent.library;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.http.AkkaHttpInstrumenter.AkkaHttpInstrumenterData;
import cinnamon.agent.akka.stream.AkkaStreamInstrumenter.AkkaStreamInstrumenterData;
import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.lagom.LagomInstrumenterData;
import cinnamon.agent.play.PlayInstrumenterData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Which support jars each library's data selects: for a supported version, below the minimum, and
 * for an unsupported Scala version.
 */
class SelectForTest {

    /**
     * Two of these Scala versions give 212 or 213 in jar names; 2.11 and 3 lead to null in every
     * case below.
     */
    private static final Version SCALA_212 = new Version("2.12.17");
    private static final Version SCALA_213 = new Version("2.13.18");
    private static final Version SCALA_211 = new Version("2.11.12");
    private static final Version SCALA_3 = new Version("3.3.1");

    private static Version v(String version) {
        return new Version(version);
    }

    @Test
    void akka() {
        // Akka 2.6.20 on Scala 2.13 picks akka2x-213-spi-impl.jar.
        assertEquals("AkkaInstrumenterData[akka2x-213-spi-impl.jar]", AkkaInstrumenterData.selectFor(v("2.6.20"), SCALA_213).toString());
        // The typed variant adds "typed" into the jar name and has its own SPI jar,
        // akka-typed-spi.jar.
        AkkaInstrumenterData typed = AkkaInstrumenterData.selectFor(v("2.6.1"), SCALA_212, "typed");
        assertEquals("AkkaInstrumenterData[akka2x-typed-212-spi-impl.jar]", typed.toString());
        assertEquals("akka-typed-spi.jar", typed.getSPIJarName());
        // The resource transformer searches the given resources first, then the SPI jar through
        // ClassBytesLoader, which toString shows.
        assertEquals("Resources of null then Resources in ClassBytesLoader[akka-typed-spi.jar]",
                typed.resourceTransformer.resources(Resources.of(null)).toString());
        // Typed needs more than 2.6.0, since 2.6.1 was picked above; plain Akka 2.5.32 and 2.8.0
        // fall outside the range.
        assertNull(AkkaInstrumenterData.selectFor(v("2.6.0"), SCALA_213, "typed"));
        assertNull(AkkaInstrumenterData.selectFor(v("2.5.32"), SCALA_213));
        assertNull(AkkaInstrumenterData.selectFor(v("2.8.0"), SCALA_213));
        assertNull(AkkaInstrumenterData.selectFor(v("2.6.20"), SCALA_211));
        assertNull(AkkaInstrumenterData.selectFor(v("2.6.20"), SCALA_3));
    }

    @Test
    void akkaHttp() {
        // Akka HTTP picks an impl jar by minor line, 102x for 10.2.10 and 101x for 10.1.12, plus
        // the shared akka-http-spi.jar.
        assertEquals("AkkaHttpInstrumenterData[akka-http-102x-213-spi-impl.jar, akka-http-spi.jar]",
                AkkaHttpInstrumenterData.selectFor(v("10.2.10"), SCALA_213).toString());
        assertEquals("AkkaHttpInstrumenterData[akka-http-101x-212-spi-impl.jar, akka-http-spi.jar]",
                AkkaHttpInstrumenterData.selectFor(v("10.1.12"), SCALA_212).toString());
        // 10.1.9 is below the minimum, while 10.1.12 is accepted.
        assertNull(AkkaHttpInstrumenterData.selectFor(v("10.1.9"), SCALA_213));
        assertNull(AkkaHttpInstrumenterData.selectFor(v("10.2.10"), SCALA_3));
    }

    @Test
    void akkaStreams() {
        assertEquals("AkkaStreamInstrumenterData[akka-stream-213-spi-impl.jar]",
                AkkaStreamInstrumenterData.selectFor(v("2.6.20"), SCALA_213).toString());
        // Akka Streams 2.4.20 is too old, and Scala 2.11 gives null even for a supported Akka
        // version.
        assertNull(AkkaStreamInstrumenterData.selectFor(v("2.4.20"), SCALA_213));
        assertNull(AkkaStreamInstrumenterData.selectFor(v("2.6.20"), SCALA_211));
    }

    @Test
    void alpakkaKafka() {
        assertEquals("AlpakkaKafkaInstrumenterData[alpakka-kafka-213-spi-impl.jar]",
                AlpakkaKafkaInstrumenterData.selectFor(v("2.1.1"), SCALA_213).toString());
        // Alpakka Kafka 1.0.5 is below the minimum, while 2.1.1 picks the 213 impl jar.
        assertNull(AlpakkaKafkaInstrumenterData.selectFor(v("1.0.5"), SCALA_213));
        assertNull(AlpakkaKafkaInstrumenterData.selectFor(v("2.1.1"), SCALA_3));
    }

    @Test
    void play() {
        // Play 2.8.19 picks play28 with play-spi.jar; 2.7.9 is below the minimum.
        assertEquals("PlayInstrumenterData[play28-213-spi-impl.jar, play-spi.jar]",
                PlayInstrumenterData.selectFor(v("2.8.19"), SCALA_213).toString());
        assertNull(PlayInstrumenterData.selectFor(v("2.7.9"), SCALA_213));
        assertNull(PlayInstrumenterData.selectFor(v("2.8.19"), SCALA_3));
    }

    @Test
    void lagom() {
        // Lagom 1.6.2 with the projection variant is accepted and uses lagom-projection-spi.jar;
        // 1.6.1 is not.
        LagomInstrumenterData projection = LagomInstrumenterData.selectFor(v("1.6.2"), SCALA_213, "projection");
        assertEquals("LagomInstrumenterData[lagom16x-projection-213-spi-impl.jar]", projection.toString());
        assertEquals("lagom-projection-spi.jar", projection.getSPIJarName());
        // With no variant the jar name has no variant part, giving lagom16x-213-spi-impl.jar.
        assertEquals("LagomInstrumenterData[lagom16x-213-spi-impl.jar]", LagomInstrumenterData.selectFor(v("1.6.7"), SCALA_213, null).toString());
        assertNull(LagomInstrumenterData.selectFor(v("1.6.1"), SCALA_213, "projection"));
        // 1.5.5 is below the minimum for scaladsl-persistence, and unsupported Scala versions give
        // null too.
        assertNull(LagomInstrumenterData.selectFor(v("1.5.5"), SCALA_213, "scaladsl-persistence"));
        assertNull(LagomInstrumenterData.selectFor(v("1.6.7"), SCALA_211, "scaladsl-persistence"));
        assertNull(LagomInstrumenterData.selectFor(v("1.6.7"), SCALA_3, "scaladsl-persistence"));
    }
}
