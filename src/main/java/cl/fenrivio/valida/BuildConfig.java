package cl.fenrivio.valida;

/**
 * BuildConfig de Valida.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "cl.examplelabs.valida.demo.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String SERVER_URL = "";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.2.0-demo";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
