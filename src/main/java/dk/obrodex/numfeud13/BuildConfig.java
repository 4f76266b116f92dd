package dk.obrodex.numfeud13;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dk.appmaker.numfeud13";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 8200;
    public static final String VERSION_NAME = "8.2.0";
}
