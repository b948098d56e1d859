package com.weldalix.nadaderingmobillegends;

// The status of a Shoutcast stream, as its server's 7.html page gives it:
// current listeners, status, peak, max and unique listeners, bitrate, and the song title.
final class ShoutcastMetadata
{
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String streamTitle = "";

    static ShoutcastMetadata empty()
    {
        return EMPTY;
    }

    String getStreamTitle()
    {
        return streamTitle;
    }

    // Parse the 7.html page; null when it is not one.
    static ShoutcastMetadata parse(String html)
    {
        String body = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
