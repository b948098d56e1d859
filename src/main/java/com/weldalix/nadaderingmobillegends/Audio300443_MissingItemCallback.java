/*
 * Runs when there is no item to fetch track info for: it removes the outer activity's progress
 * dialog and shows a long toast saying track info is unavailable.
 */
package com.weldalix.nadaderingmobillegends;

import android.widget.Toast;

final class Audio300443_MissingItemCallback implements Runnable {
    Audio300443_MissingItemCallback( Audio300443 outer ) {
        this.outer = outer;
    }

    final Audio300443 outer;

    @Override
    public final void run() {
        this.outer.removeDialog( Audio300443.DIALOG_GETTING_TRACK_INFO );
        Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
