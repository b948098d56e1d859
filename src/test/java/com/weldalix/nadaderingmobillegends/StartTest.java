/*
 * Robolectric tests that open the app's launcher screens and check Up navigation. Both tests
 * register the AudioService binder through RuntimeEnvironmentHelper before building an activity,
 * so a bindService call made during setup connects. The launcher test then runs the services that
 * setup started, and reads visible text with describe.
 */
package com.weldalix.nadaderingmobillegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

// Starts the app: opens each launcher activity through onCreate, onStart and onResume and
// prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void opensEachLauncherActivity() throws Exception
    {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(main, 0);
        assertFalse(launchers.isEmpty());
        // The binder is registered once, before the loop, and serves every launcher activity built
        // after it.
        RuntimeEnvironmentHelper.bindAudioService();
        for (ResolveInfo info : launchers)
        {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            // Services started during setup are only recorded until this runs them and delivers
            // their broadcasts, so the screen reflects their results.
            RuntimeEnvironmentHelper.runStartedServices();
            Activity activity = controller.get();
            StringBuilder screen = new StringBuilder();
            describe(activity.getWindow().getDecorView(), screen);
            System.out.println(type.getSimpleName() + " \"" + activity.getTitle() + "\":" + screen);
            assertTrue(activity.getWindow().getDecorView().isShown());
            // The remaining lifecycle runs, so each activity is torn down before the next is
            // built.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void upGoesToTheParentScreen()
    {
        RuntimeEnvironmentHelper.bindAudioService();
        Audio300461 activity = Robolectric.buildActivity(Audio300461.class).setup().get();
        // A RoboMenuItem with android.R.id.home stands in for the action bar's Up button, and the
        // activity must report it handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio300443.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP means the parent is reached by clearing the activities above it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    private static void describe(View view, StringBuilder out)
    {
        // Returning here also skips the whole subtree, so text inside a hidden group is not
        // printed.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Each non-empty text adds a new line indented by two spaces, for example "\n  Play".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.append("\n  ").append(((TextView) view).getText());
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
