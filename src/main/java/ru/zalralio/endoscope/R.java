package ru.zalralio.endoscope;

public final class R {
    private R() { }
    public static final class string { public static int app_name = 0x7f050000; private string() { } }
    public static final class mipmap    { public static int ic_launcher = 0x7f040000; private mipmap() { } }
    public static final class drawable {
        public static int bg_rec_on = 0x7f010002;
        public static int bg_rec = 0x7f010001;
        public static int bg_btn_dark = 0x7f010000;
        public static int bg_shutter = 0x7f010003;
        private drawable() { }
    }
    public static final class style    { public static int Theme_Endoscope = 0x7f060000; private style() { } }
    public static final class layout   { public static int activity_main = 0x7f030000; private layout() { } }
    public static final class id {
        public static int preview    = 0x7f02000a;
        public static int status     = 0x7f02000c;
        public static int emptyState = 0x7f020008;
        public static int hintText   = 0x7f020009;
        public static int btnPhoto   = 0x7f020004;
        public static int btnRec     = 0x7f020005;
        public static int recTimer   = 0x7f02000b;
        public static int btnGallery = 0x7f020001;
        public static int btnSettings= 0x7f020007;
        public static int btnOverlay = 0x7f020003;
        public static int btnAllow   = 0x7f020000;
        public static int btnOpenSettings = 0x7f020002;
        public static int btnRescan  = 0x7f020006;
        private id() { }
    }
    public static final class xml { public static int device_filter = 0x7f070000; private xml() { } }
}
