/*
 * A Runnable that fills the owner's track info with only the item's title and description,
 * blanking the other fields, then refreshes the list and shows the track info dialog.
 */
package com.weldalix.nadaderingmobillegends;

final class Audio300461_AssetErrorCallback implements Runnable	
{
    final Audio300461 owner;
    final AudioItem item;

    Audio300461_AssetErrorCallback (Audio300461 owner, AudioItem item)
	{
	this.owner=owner;
	this.item=item;
	}
    @Override
    public final void run()
	{
	owner.removeDialog(3); // progress dialog
	owner.stopBlink();
	owner.startRefreshIndicator();
	owner.trackInfoTitle=item.title;
	owner.trackInfoArtist="";
	owner.trackInfoAlbum="";
	owner.trackInfoYear="";
	owner.trackInfoShoutcast="";
	owner.trackInfoDescription=item.description;
	owner.refreshList();
	owner.showingTrackInfo=true;
	owner.showDialog(2); // track info dialog
	}
}
