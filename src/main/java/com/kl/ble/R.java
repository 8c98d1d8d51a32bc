package com.kl.ble;

/** Automatically-generated resource ids. */
public final class R {

    /**
     *
     * Dimension constants.
     *
     **/
    public static final class dimen {
public static final int activity_horizontal_margin=0x7f0a0000;
public static final int activity_vertical_margin=0x7f0a0001;
    }

    /**
     *
     * Drawable constants.
     *
     **/
    public static final class drawable {
        public static final int ic_launcher=0x7f020078;
    }

    /**
     *
     * Id constants.
     *
     **/
    public static final class id {
        public static final int action_settings=0x7f0701a2;
    }

    /**
     *
     * String constants.
     *
     **/
    public static final class string {

public static final int action_settings=0x7f08001c;
public static final int app_name=0x7f08001b;
public static final int hello_world=0x7f08001d;
    }

    /**
     *
     * Style constants.
     *
     **/
    public static final class style {

public static final int AppBaseTheme=0x7f0b0000;
public static final int AppTheme=0x7f0b0001;
    }


    /**
     *
     * Layout constants.
     *
     **/
    public static final class layout {
        public static final int activity_main=0x7f03001a;
    }

    /**
     *
     * Menu constants.
     *
     **/
    public static final class menu {
        public static final int main=0x7f0c0000;
    }

}
