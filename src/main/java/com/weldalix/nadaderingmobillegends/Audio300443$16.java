package com.weldalix.nadaderingmobillegends;

/**
 * Passes the Shoutcast lookup result for one item back to the activity.
 */
final class Audio300443$16 implements OnlineInfoLoader.ResultListener {
    Audio300443$16( Audio300443 paramAudio300443, AudioItem audioItem ) {
        this.outer = paramAudio300443;
        this.item  = audioItem;
    }

    final Audio300443 outer;
    final AudioItem   item;

    @Override
    public final void onLoaded( ShoutcastMetadata paramShoutcastMetadata ) {
        this.outer.showTrackInfo( this.item, paramShoutcastMetadata );
    }

    @Override
    public final void onError( String paramString, int paramInt ) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; every other code is
        // dropped.
        if ( ( paramInt != -3 ) && ( paramInt != -1 ) )
            return;

        this.outer.lastBadHtml = paramString;
    }
}
