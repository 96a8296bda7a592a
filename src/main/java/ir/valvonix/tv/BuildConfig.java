package ir.valvonix.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.valvonix.mobile";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 61;
    public static final String VERSION_NAME = "1.0.5";
    public static final String API_BASE_URL = "https://films.example/wp-json/ef-tv/v1/";
}
