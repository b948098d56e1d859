/*
 * Receives the track info looked up for one item and shows it. It closes the progress dialog and
 * stops the blink, fills the info fields from the item and the lookup result, then marks the info
 * as showing and opens the dialog.
 */
package com.weldalix.nadaderingmobillegends;

final class Audio300453_FileInfoCallback implements TrackInfoListener {
    final Audio300453 outer;
    final AudioItem item;

    Audio300453_FileInfoCallback( Audio300453 outer, final AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) {
        // The progress dialog is dismissed and blinking stops before the fields are filled and the
        // track info dialog opens.
        this.outer.removeDialog( Audio300453.DIALOG_GETTING_TRACK_INFO );
        this.outer.stopStatusBlink();

        outer.infoTitle = this.item.title;

        // A null result is treated like a failed lookup: the title and description still come from
        // the item, and artist, album and year are blanked.
        if ( trackInfo != null ) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        outer.infoShoutcast = "";
        outer.infoDescription = this.item.description;

        outer.startRefreshProgress();

        outer.showingInfo = true;
        // The playlist view is refreshed after showingInfo is set, whereas the asset-error
        // callback refreshes before filling the fields.
        outer.refreshPlaylistView();
        outer.showDialog( Audio300453.DIALOG_TRACK_INFO );
    }
}
