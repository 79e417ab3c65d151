package com.codemonkeylabs.fpslibrary;

public final class R {
    public static final class dimen {
        public static final int metric_band_width = 2131165811;
    }
    public static final class drawable {
        public static final int fpsmeterring_bad = 2131230962;
        public static final int fpsmeterring_good = 2131230963;
        public static final int fpsmeterring_medium = 2131230964;
    }
    public static final class layout {
        public static final int meter_view = 2131558655;
    }
    public static final class string {
        public static final int app_name = 2131886137;
    }
}
