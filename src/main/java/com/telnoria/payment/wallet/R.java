package com.telnoria.payment.wallet;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int icon = 2131165435;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689506;
    }

    public static final class style {
        private style() {}

        public static int DCloudActivityTheme = 2131755174;
        public static int DCloudTranslucentTheme = 2131755177;
    }
}
