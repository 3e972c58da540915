package example.demodccb.mobile;

/** Build values, including the bank host the demo points at. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "example.demodccb.mobile";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0-demo";
    public static final int VERSION_CODE = 1;
    public static final String BANK_URL = "https://demo-bank-web.example";
}
