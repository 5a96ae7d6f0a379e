package org.dratanor.lib;

public final class R {
    private R() { }
    public static final class xml {
        public static int device_filter = 0x7f070000;
        private xml() { }
    }
}
