/*
 * Handles a track info result on audio300469: it closes dialog 3, stops the blink, fills the track
 * info fields from the audio item and the result, refreshes the list, marks track info as shown,
 * hides refresh and opens dialog 2.
 */
package com.weldalix.nadaderingmobillegends;

final class TrackInfoCallback implements TrackInfoListener {
	
    final Audio300469 audio300469;
    final AudioItem audioItem;

    TrackInfoCallback(Audio300469 audio300469, AudioItem audioItem) {
    	this.audio300469 = audio300469;
    	this.audioItem = audioItem;
    }
		        	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	audio300469.removeDialog(3);
    	audio300469.stopBlink();
		audio300469.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio300469.trackInfoArtist = trackInfo.artist;
			audio300469.trackInfoAlbum = trackInfo.album;
			audio300469.trackInfoYear = trackInfo.year;
		} else {
			audio300469.trackInfoArtist = "";
			audio300469.trackInfoAlbum = "";
			audio300469.trackInfoYear = "";
		}
		audio300469.trackInfoShoutcast = "";
		audio300469.trackInfoDescription = audioItem.description;
		audio300469.refreshList();
    	audio300469.showingTrackInfo = true;
    	audio300469.hideRefresh();
    	audio300469.showDialog(2);
	}	
}
