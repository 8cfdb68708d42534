package eu.obmerex.wesgas.client.utils;

/**
 * Values shared across screens.
 */
public class Constants {
    /**
     * Server address chosen in SelectUrlFragment; null until one is chosen.
     */
    public static String BASE_URL;
}
