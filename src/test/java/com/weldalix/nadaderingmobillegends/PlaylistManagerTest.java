/*
 * Runs the playlist manager's intents synchronously against a local media server and records the
 * suffix of every local broadcast it sends. The first test loads a missing file, expands a
 * template playlist with saving, then reloads the saved file and compares it to the expanded
 * playlist. The second test checks that a file past its maximum age reads as STALE and a malformed
 * file as ERROR_LOADING. The current playlist and status are reached through static methods, so
 * each test sets the playlist it needs before expanding or saving.
 */
package com.weldalix.nadaderingmobillegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PREFIX = Audio300443_PlaylistManager.ACTION_PREFIX;
    /**
     * Extra keys use their own prefix, which differs from the action prefix.
     */
    private static final String EXTRA = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.";

    /**
     * Holds suffixes in arrival order, such as "PLAYLIST_SAVED", so whole sequences can be
     * compared through List.toString.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private LocalMediaServer server;

    @Before
    public void listen() throws Exception
    {
        // Expansion fetches the server's list, so the server runs for every test and is stopped in
        // @After.
        server = new LocalMediaServer();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Listing CATEGORY_DEFAULT lets broadcasts that carry that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // For example, PREFIX + "broadcast.PLAYLIST_SAVED" is recorded as
                    // "PLAYLIST_SAVED".
                    broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
                }
            }, filter);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private void handle(Intent intent)
    {
        // handleIntent runs onHandleIntent on the test thread, so every broadcast has been
        // recorded by the time this returns.
        Robolectric.buildIntentService(Audio300443_PlaylistManager.class, intent).create().handleIntent();
    }

    @Test
    public void loadsExpandsSavesAndReloadsThePlaylist()
    {
        Application app = RuntimeEnvironment.getApplication();
        handle(Audio300443_PlaylistManager.createLoadIntent(app, "test_playlist.json"));
        // No file has been saved yet, so the load reports PLAYLIST_NOT_LOADED with status
        // NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio300443_PlaylistManager.readStatus(app));

        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = "test";
        // EXPAND works on the manager's current playlist, so a template with an id has to be set
        // first.
        Audio300443_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio300443_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio300443_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio300443_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio300443_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio300443_track_types);
        expand.putExtra(EXTRA + "FILENAME", "test_playlist.json");
        // With this flag, one intent produces PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(expand);
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        Playlist expanded = Audio300443_PlaylistManager.getCurrentPlaylist();
        // Two assets and the stream, then the two tracks of the server's list
        assertEquals(5, expanded.getCount());
        assertEquals("Server Tone Two", expanded.getItem(4).title);

        // Clearing the current playlist makes sure the reloaded playlist comes only from the saved
        // file.
        Audio300443_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio300443_PlaylistManager.createLoadIntent(app, "test_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Audio300443_PlaylistManager.readStatus(app));
        Playlist loaded = Audio300443_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
    }

    @Test
    public void oldOrBrokenFileIsNotLoaded() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Audio300443_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        handle(new Intent(PREFIX + "action.SAVE", null, app, Audio300443_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", "old.json"));
        // Sleeping 20 ms makes the file older than the 1 ms MAX_AGE_MILLISECS passed below, so
        // that load reports STALE.
        Thread.sleep(20);
        handle(Audio300443_PlaylistManager.createLoadIntent(app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, Audio300443_PlaylistManager.readStatus(app));

        java.io.FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE);
        // The file parses as JSON, but its tracks value is a number, and loading it ends in
        // ERROR_LOADING.
        out.write("{\"savedAt\": 0, \"tracks\": 1}".getBytes("UTF-8"));
        out.close();
        handle(Audio300443_PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio300443_PlaylistManager.readStatus(app));
        // One save followed by two failed loads: the stale file and the broken file.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED]", broadcasts.toString());
    }
}
