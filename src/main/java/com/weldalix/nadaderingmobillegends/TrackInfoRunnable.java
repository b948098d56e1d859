/*
 * Shows track info without any looked-up metadata. It closes dialog 3, stops the blink, hides
 * refresh, takes the title and description from the audio item, and blanks artist, album, year and
 * shoutcast. It then refreshes the list, marks track info as shown and opens dialog 2.
 */
package com.weldalix.nadaderingmobillegends;

final class TrackInfoRunnable implements Runnable {
	
    final Audio300469 audio300469;
    final AudioItem audioItem;

    TrackInfoRunnable(Audio300469 audio300469, AudioItem audioItem) {
    	this.audio300469 = audio300469;
    	this.audioItem = audioItem;
    }
		        	
    @Override
    public final void run() {
    	audio300469.removeDialog(3);
    	audio300469.stopBlink();
		audio300469.hideRefresh();
		audio300469.trackInfoTitle = audioItem.title;
		audio300469.trackInfoArtist = "";
		audio300469.trackInfoAlbum = "";
		audio300469.trackInfoYear = "";
		audio300469.trackInfoShoutcast = "";
		audio300469.trackInfoDescription = audioItem.description;
		audio300469.refreshList();
    	audio300469.showingTrackInfo = true;
    	audio300469.showDialog(2);
	}
}
