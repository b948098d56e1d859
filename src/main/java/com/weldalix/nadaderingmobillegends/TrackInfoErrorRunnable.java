/*
 * Run when track info cannot be fetched. It closes dialog 3 on audio300469 and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.weldalix.nadaderingmobillegends;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
    final Audio300469 audio300469;

    TrackInfoErrorRunnable(Audio300469 audio300469) {
    	this.audio300469 = audio300469;
    }
		        	
    @Override
    public final void run() {
    	audio300469.removeDialog(3);
		Toast.makeText(audio300469, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
