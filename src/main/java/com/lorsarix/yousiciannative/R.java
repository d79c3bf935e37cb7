package com.lorsarix.yousiciannative;

public final class R
{
    private R () {}

    public static final class drawable
    {
        public static final int gt_small_icon = 0x7f07009b;
        public static final int piano_small_icon = 0x7f0700c8;
        public static final int ys_small_icon = 0x7f0700ce;

        private drawable () { }
    }

    public static final class string
    {
        public static final int app_name = 0x7f0f0021;

        private string () { }
    }
}
