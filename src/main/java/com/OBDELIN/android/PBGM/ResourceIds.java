/*
 * Collects drawable ids as public static fields so that they can be found by field name at run
 * time.
 */
package com.OBDELIN.android.PBGM;

import com.OBDELIN.android.PBGM2.R;

/**
 * Resource ids that WelcomeActivity looks up by name through reflection.
 */
public class ResourceIds {

    /**
     * One welcome2_NNN frame per meter code in MeterModels.
     */
    public static class WelcomeDrawables {
        /**
         * A lookup by name finds a field only when the name is spelled exactly as here, so
         * renaming a field hides its frame.
         */
        public static final int welcome2_000 = R.drawable.welcome2_000;
        public static final int welcome2_010 = R.drawable.welcome2_010;
        public static final int welcome2_011 = R.drawable.welcome2_011;
        public static final int welcome2_255 = R.drawable.welcome2_255;
    }
}
