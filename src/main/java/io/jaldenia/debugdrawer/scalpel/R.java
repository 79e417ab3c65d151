package io.jaldenia.debugdrawer.scalpel;

public final class R {

    public static final class layout {
        public static final int dd_debug_drawer_item_scalpel = 2131558462;
    }

    public static final class id {
        public static final int dd_debug_disable_graphics = 2131362073;
        public static final int dd_debug_enable_scalpel = 2131362074;
        public static final int dd_debug_show_ids = 2131362075;
    }

    public static final class style {
        public static final int None = 2131951902;
        public static final int Widget_DebugDrawer_Base_Header = 2131952238;
        public static final int Widget_DebugDrawer_Base_RowTitle = 2131952239;
        public static final int Widget_DebugDrawer_Base_RowValue = 2131952240;
        public static final int Widget_DebugDrawer_Base_RowWidget = 2131952241;
    }

    public static final class drawable {
        public static final int dd_debug_drawer_header_bg = 2131230943;
    }
}
