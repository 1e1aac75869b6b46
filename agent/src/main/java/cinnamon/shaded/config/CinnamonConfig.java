package cinnamon.shaded.config;

import cinnamon.shaded.typesafe.config.Config;
import cinnamon.shaded.typesafe.config.ConfigFactory;

/**
 * The agent's settings: the configuration that the class loader's application.conf and
 * reference.conf give, with system properties taking precedence.
 */
public final class CinnamonConfig {

    private CinnamonConfig() {
    }

    public static Config load(ClassLoader loader) {
        return ConfigFactory.load(loader);
    }
}
