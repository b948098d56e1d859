/*
 * When run, removes the getting-track-info dialog from the Audio300453 it holds and shows a long
 * toast saying track info could not be got.
 */
package com.weldalix.nadaderingmobillegends;

import android.widget.Toast;

final class Audio300453_MissingItemCallback implements Runnable {
    Audio300453_MissingItemCallback( Audio300453 outer ) {
        this.outer = outer;
    }

    final Audio300453 outer;

    @Override
    public final void run() {
        this.outer.removeDialog( Audio300453.DIALOG_GETTING_TRACK_INFO );
        Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
