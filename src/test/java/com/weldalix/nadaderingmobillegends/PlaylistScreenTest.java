/*
 * Holds the Robolectric tests every playlist screen runs against its own activity class. @Before
 * makes asset descriptors traceable, gives every played source a 3000 ms duration, binds the audio
 * service and builds the activity. After each simulated click, menu choice or context item,
 * runStartedServices executes whatever services the screen started, so assertions see their
 * results. A subclass supplies only the activity class and the field where the screen keeps a
 * failed stream address. Tests that need the network start a LocalMediaServer, which close stops.
 */
package com.weldalix.nadaderingmobillegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;
import org.robolectric.shadows.ShadowAppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import org.robolectric.shadows.ShadowEnvironment;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The jobs of a playlist screen, run from the activity as a user would.
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistScreenTest<A extends AndromoActivity & View.OnClickListener & AudioListAdapter.ItemClickListener>
{
    private final Class<A> type;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bound audio service the screen controls; the tests read playback state straight from it.
     */
    private AudioService service;
    private ActivityController<A> controller;
    /**
     * Protected so that subclasses can read their screen's stream-address field.
     */
    protected A activity;
    /**
     * Stays null unless a test starts a server, so close only stops servers that exist.
     */
    private LocalMediaServer server;

    PlaylistScreenTest(Class<A> type)
    {
        this.type = type;
    }

    // Where the screen keeps the address of a stream whose info could not be had
    abstract String lastBadHtml();

    @Before
    public void open() throws Exception
    {
        // A file descriptor stands for its asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every track is 3000 ms long, so idling 4 s lets a playing track complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = RuntimeEnvironmentHelper.bindAudioService();
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // Runs the services the activity started while opening, before any test acts.
        RuntimeEnvironmentHelper.runStartedServices();
    }

    @After
    public void close()
    {
        if (server != null)
        {
            server.stop();
        }
    }

    private void click(int id) throws Exception
    {
        // Passes the real view with that id, just as a tap on it would.
        activity.onClick(activity.findViewById(id));
        RuntimeEnvironmentHelper.runStartedServices();
    }

    /**
     * Selects item index within the given group of the track context menu and returns whether the
     * activity handled it. In these tests groups 1 to 3 set a sound, 4 shares and 6 shows info.
     */
    private boolean contextMenu(int group, int index) throws Exception
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        boolean handled = activity.onContextItemSelected(item);
        RuntimeEnvironmentHelper.runStartedServices();
        return handled;
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception
    {
        // Index 1 is the "High Tone" track.
        activity.onTrackClicked(1);
        RuntimeEnvironmentHelper.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("High Tone", service.getPlaylist().getCurrentItem().title);

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Prev moves from index 1 to 0, and next moves back to 1.
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        service.seekTo(1500);
        // Idling the main looper lets the seek finish before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());
        // Stop is a menu item, not a button, so it goes through onOptionsItemSelected.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        RuntimeEnvironmentHelper.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void refreshReloadsTheListWithTheServersTracks() throws Exception
    {
        server = new LocalMediaServer();
        // Refresh makes the manager fetch the server's list, so the server has to be running
        // first.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        RuntimeEnvironmentHelper.runStartedServices();
        // Two assets and the stream, then the two tracks of the server's list
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // A player service with no list of its own takes the expanded one from the manager.
        assertEquals(5, Robolectric.buildService(AudioService.class).create().get().getPlaylist().getCount());
    }

    @Test
    public void repeatModeFromTheMenuDecidesWhatFollowsACompletedTrack() throws Exception
    {
        // With single repeat, the 3000 ms track completes within 4 s and starts again at the same
        // index.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        activity.onTrackClicked(0);
        RuntimeEnvironmentHelper.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // With repeat off, track 1 completes and playback moves on to index 2.
        activity.onTrackClicked(1);
        RuntimeEnvironmentHelper.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void autoPlayTrackStartsOnOpen() throws Exception
    {
        // The first activity is torn down so the one built with the AutoPlayTrack extra is the
        // only screen.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", 1))
            .setup();
        RuntimeEnvironmentHelper.runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("High Tone", service.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void tracksInfoShowsAssetTags() throws Exception
    {
        // The offset is read the same way the descriptor transform builds its key, so the metadata
        // attaches to tone_low.wav.
        AssetFileDescriptor asset = app.getAssets().openFd("tone_low.wav");
        long offset = asset.getStartOffset();
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // Group 6, item 0 shows info for the first track, tone_low.wav.
        assertTrue(contextMenu(6, 0));
        assertTrue(dialogText().contains("Tone Maker"));
    }

    @Test
    public void trackInfoShowsShoutcastTitle() throws Exception
    {
        server = new LocalMediaServer();
        // Item 2 is the stream; the server's /7.html page supplies the "Live on localhost" title.
        contextMenu(6, 2);
        assertTrue(dialogText(), dialogText().contains("Live on localhost"));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownIsNotFetchedAgain() throws Exception
    {
        // With no server running the info cannot be fetched, so no listener count appears and the
        // screen records the stream address as failed.
        contextMenu(6, 2);
        assertFalse(dialogText(), dialogText().contains("Listeners"));
        assertEquals(app.getString(R.string.stream_url), lastBadHtml());
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() throws Exception
    {
        // Storage permission, a GSM phone and mounted storage are set so that setting a sound can
        // go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++)
        {
            // Group 1 sets the ringtone, 2 the notification and 3 the alarm, matching types[group
            // - 1], each using track 1.
            assertTrue(contextMenu(group, 1));

            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
    }

    @Test
    public void asksForWriteSettingsAndGoesOnWhenGranted() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // MODE_ERRORED denies WRITE_SETTINGS, so the screen asks with a dialog before setting the
        // sound.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(2, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
            .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button should open the system write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Permission is granted before the result arrives, so the screen goes on and sets the
        // notification sound it was asked for.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        RuntimeEnvironmentHelper.runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesTrack() throws Exception
    {
        // Group 4, item 0 shares the first track, "Low Tone".
        contextMenu(4, 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Low Tone"));
    }

    private String dialogText() throws Exception
    {
        // Waits about 1 s, 50 real sleeps of 20 ms each, idling the main looper every time so
        // background loads can post their results into the dialog.
        for (int i = 0; i < 50; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        describe(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text on its own line.
     */
    private static void describe(View view, StringBuilder out)
    {
        if (view instanceof TextView)
        {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
