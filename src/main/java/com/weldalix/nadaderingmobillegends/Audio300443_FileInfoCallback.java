/*
 * Receives the track info looked up for one item and shows it. It closes the progress dialog and
 * stops the blink, fills the track fields from the item and the lookup result, then marks the info
 * as showing and opens the track info dialog.
 */
package com.weldalix.nadaderingmobillegends;

final class Audio300443_FileInfoCallback implements TrackInfoListener {
    final Audio300443 outer;
    final AudioItem   item;

    Audio300443_FileInfoCallback( Audio300443 outer, AudioItem item ) {
        this.outer = outer;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        // The progress dialog is dismissed and blinking stops before the fields are filled and the
        // track info dialog opens.
        this.outer.removeDialog( Audio300443.DIALOG_GETTING_TRACK_INFO );
        this.outer.stopTitleBlink();
        outer.trackTitle = this.item.title;

        // A null result is treated like a failed lookup: the title and description still come from
        // the item, and the metadata fields are blanked.
        if ( trackInfo != null ) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum  = trackInfo.album;
            outer.trackYear   = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum  = "";
            outer.trackYear   = "";
        }

        outer.trackShoutcast = "";
        outer.trackDescription = this.item.description;

        outer.updateRefreshItem();

        outer.showingTrackInfo = true;
        // The playlist is refreshed after showingTrackInfo is set, whereas the asset-error
        // callback refreshes before filling the fields.
        outer.refreshPlaylistAdapter();
        outer.showDialog( Audio300443.DIALOG_TRACK_INFO );
    }
}
