package com.wellelor.example.mydeletableapplication2.test;

public final class R {

    private R() {
    }

    public static final class style {

        public static int WhiteBackgroundDialogTheme = 0x7f010000;
        public static int WhiteBackgroundTheme = 0x7f010001;

        private style() {
        }
    }
}
