/*
 * Holds the Akka version thresholds used when checking support and choosing an SPI jar.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.util.Version;

public final class AkkaVersions {

    /**
     * The 2.5 constants all fall below AKKA_26_VERSION, the lowest version that
     * AkkaInstrumenterData.selectFor accepts for any SPI variant.
     */
    public static final Version AKKA_25_VERSION = new Version("2.5");
    public static final Version AKKA_255_VERSION = new Version("2.5.5");
    public static final Version AKKA_256_VERSION = new Version("2.5.6");
    public static final Version AKKA_257_VERSION = new Version("2.5.7");
    public static final Version AKKA_258_VERSION = new Version("2.5.8");
    public static final Version AKKA_2510_VERSION = new Version("2.5.10");
    public static final Version AKKA_2514_VERSION = new Version("2.5.14");
    public static final Version AKKA_2519_VERSION = new Version("2.5.19");
    public static final Version AKKA_2521_VERSION = new Version("2.5.21");
    public static final Version AKKA_2527_VERSION = new Version("2.5.27");
    public static final Version AKKA_2528_VERSION = new Version("2.5.28");

    /**
     * The general minimum and the inclusive start of the supported range. AKKA_261_VERSION below
     * is the minimum for SPI variants whose name contains "typed".
     */
    public static final Version AKKA_26_VERSION = new Version("2.6");
    public static final Version AKKA_261_VERSION = new Version("2.6.1");
    public static final Version AKKA_262_VERSION = new Version("2.6.2");
    public static final Version AKKA_267_VERSION = new Version("2.6.7");
    public static final Version AKKA_269_VERSION = new Version("2.6.9");
    public static final Version AKKA_2615_VERSION = new Version("2.6.15");

    public static final Version AKKA_27_VERSION = new Version("2.7");
    /**
     * Exclusive upper bound: selectFor picks no SPI jar for Akka at or above this version.
     */
    public static final Version AKKA_28_VERSION = new Version("2.8");

    private AkkaVersions() {}

}
