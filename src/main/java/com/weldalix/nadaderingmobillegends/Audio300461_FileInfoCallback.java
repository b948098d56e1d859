/*
 * Takes the track info for an item and shows it in the owner's track info dialog after closing the
 * progress dialog; the title and description come from the item.
 */
package com.weldalix.nadaderingmobillegends;

final class Audio300461_FileInfoCallback implements TrackInfoListener	
{
    final Audio300461 owner;
    final AudioItem item;

    Audio300461_FileInfoCallback (Audio300461 owner, AudioItem item)
	{
	this.owner=owner;
	this.item=item;
	}
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
	{
	owner.removeDialog(3); // progress dialog
	owner.stopBlink();
	owner.trackInfoTitle=item.title;
	// A null result leaves artist, album and year blank rather than null.
	if (trackInfo != null)
	    {
	    owner.trackInfoArtist=trackInfo.artist;
	    owner.trackInfoAlbum=trackInfo.album;
	    owner.trackInfoYear=trackInfo.year;
	    }
	else
	    {
	    owner.trackInfoArtist="";
	    owner.trackInfoAlbum="";
	    owner.trackInfoYear="";
	    }
	owner.trackInfoShoutcast="";
	owner.trackInfoDescription=
		item.description;
	owner.refreshList();
	owner.showingTrackInfo=true;
	owner.startRefreshIndicator();
	owner.showDialog(2); // track info dialog
	}
}
