package example.demodccb.mobile;

/** Generated resource ids; the facebook_* strings are the ones the Facebook SDK looks up. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int facebook_app_id = 0x7f090013;
        public static int facebook_client_token = 0x7f090014;
        public static int app_name = 0x7f090000;
    }
}
