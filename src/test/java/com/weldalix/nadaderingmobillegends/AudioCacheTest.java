/*
 * Drives the track cache service under Robolectric. A download request shows up as started service
 * intents, which runDownloader executes synchronously on the test thread. The first test checks
 * the cached file's size and state, that the player then opens that file, and that deleting
 * removes it. The second test runs with no LocalMediaServer, so the request fails, and it expects
 * the ERROR state with neither the final file nor its .part file left behind.
 */
package com.weldalix.nadaderingmobillegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    // Run the loads and the download the cache service asked for.
    private void runDownloader()
    {
        // Each handled intent may start further services, such as a load followed by a download,
        // so the loop keeps going until the queue is empty.
        Intent request;
        while ((request = shadowOf(app).getNextStartedService()) != null)
        {
            // Any started service that is not FileDownloader is run as AudioCacheLoader, so only
            // these two service types are expected here.
            Class<? extends android.app.IntentService> type =
                request.getComponent().getClassName().equals(FileDownloader.class.getName()) ?
                    FileDownloader.class : AudioCacheLoader.class;
            Robolectric.buildIntentService(type, request).create().handleIntent();
            // Idling the main looper delivers whatever the service posted back before the next
            // intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsIntoTheCacheAndDeletes() throws Exception
    {
        LocalMediaServer server = new LocalMediaServer();
        // The server is stopped in finally, so a failed assertion does not leave the port bound
        // for later tests.
        try
        {
            AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
            service.setCurrentFile("audio_cache.dat");
            // The server answers any .wav path with 4096 zero bytes, which is the file length
            // expected below.
            String url = RuntimeEnvironmentHelper.string(R.string.list_url).replace("list.m3u", "one.wav");
            assertTrue(service.download(url, false, false, null));
            runDownloader();
            assertTrue(service.isCached(url));
            File file = new File(service.getPath(url));
            assertEquals(4096, file.length());
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
            // Asking again for a cached track downloads nothing and leaves no download notification.
            assertTrue(service.download(url, false, false, null));
            // isForegroundStopped confirms the second request leaves no foreground download
            // notification.
            assertTrue(shadowOf(service).isForegroundStopped());

            // The track now plays from its cached file.
            List<DataSource> played = new ArrayList<DataSource>();
            // The provider records every data source the player opens and gives each a 3000 ms
            // duration.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            });
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            player.setPlaylist(new Playlist(Collections.singletonList(
                new AudioItem(url, "One", "", AudioItem.Source.REMOTE))));
            player.onStartCommand(new Intent(player.getActionPlay()), 0, 1);
            // The item is REMOTE, yet the player should open the cached file's path rather than
            // the URL.
            assertEquals(DataSource.toDataSource(file.getPath()), played.get(0));

            assertTrue(service.deleteItem(url));
            // Deletion completes asynchronously, so this polls up to 100 times at 20 ms each,
            // about 2 s, idling the main looper on every pass.
            for (int i = 0; i < 100 && service.isCached(url); i++)
            {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(file.exists());
            assertFalse(service.isCached(url));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void failedDownloadLeavesNoFile()
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("audio_cache.dat");
        // No server is started in this test, so downloading this address fails.
        String url = RuntimeEnvironmentHelper.string(R.string.stream_url) + ".wav";
        service.download(url, false, false, null);
        runDownloader();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(new File(service.getPath(url) + ".part").exists());
    }
}
