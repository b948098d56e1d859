package com.weldalix.nadaderingmobillegends;

/**
 * Passes the Shoutcast lookup result for one item back to the activity.
 */
final class Audio300453$16 implements OnlineInfoLoader.ResultListener {
    Audio300453$16( Audio300453 paramAudio300453, final AudioItem audioItem ) {
        this.outer = paramAudio300453;
        this.item = audioItem;
    }

    final Audio300453 outer;
    final AudioItem item;

    @Override
    public final void onLoaded( final ShoutcastMetadata result ) {
        this.outer.showTrackInfo( item, result );
    }

    @Override
    public final void onError( String paramString, int paramInt ) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        if ( ( paramInt != -3 ) && ( paramInt != -1 ) )
            return;

        this.outer.lastBadHtml = paramString;
    }
}
