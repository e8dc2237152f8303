// Stand-in for the R class of Commit451's Addendum design module (JitPack only, not served): the id of the
// Snackbar's text view, which is the Material Components one.
package com.commit451.addendum.design;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int snackbar_text = com.google.android.material.R.id.snackbar_text;
    }
}
