/*
 * Closes the owner's progress dialog and shows a long toast saying the track info could not be
 * got.
 */
package com.weldalix.nadaderingmobillegends;

import android.widget.Toast;

final class Audio300461_MissingItemCallback implements Runnable	
{
    final Audio300461 owner;

    Audio300461_MissingItemCallback (Audio300461 owner)
	{
	this.owner=owner;
	}
    @Override
    public final void run()
	{
	owner.removeDialog(3); // progress dialog
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
