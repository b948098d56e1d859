/*
 * Shared base for the app's screens that fixes the order of setup and handles ads and Up
 * navigation. onCreate calls the subclass's setContentView() hook right after super.onCreate,
 * hides the action bar unless isToolbarEnabled(), and shows the Up arrow only for non-detail
 * screens whose parent is reachable. Each onResume logs the screen to AdManager and posts
 * onDelayedAdLoad to a handler, and onPause removes any such post not yet run. Up presses go to
 * the first parent class that ParentChecker can load from getParentClassNamesArray().
 */
package com.weldalix.nadaderingmobillegends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook, sets up the
 * action bar, navigates Up to the first reachable parent screen and loads the ads.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Created along with the activity, so posted work runs on the thread that built it, which for
     * an activity is the main thread.
     */
    private final Handler adHandler = new Handler();

    /**
     * One shared Runnable instance, so removeCallbacks in onPause matches exactly the post made in
     * onResume.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    // Finds the parent screens, given as class names, that exist in this app.
    public static class ParentChecker
    {
        // Return true if a parent class other than the activity itself exists.
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return getParentClass(activity) != null;
        }

        /**
         * Tries the names in array order and returns the first one that loads, is an Activity
         * subclass and is not this screen's own class; a name that fails to load is skipped. A
         * null or empty array, or no match, gives null. Example: {"a.Gone", this screen's class,
         * "a.Home"} returns a.Home.
         */
        Class<?> getParentClass(AndromoActivity activity)
        {
            String[] names = activity.getParentClassNamesArray();
            if (names != null)
            {
                for (String name : names)
                {
                    try
                    {
                        Class<?> parent = Class.forName(name);
                        if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent))
                        {
                            return parent;
                        }
                    }
                    catch (ClassNotFoundException e)
                    {
                        // Not in this app, try the next one
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (!isToolbarEnabled())
            {
                actionBar.hide();
            }
            // Up is offered only when both conditions hold, so detail screens never get the arrow
            // from here.
            actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // -1 lets the screen derive its colors from the theme
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AdManager.logScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
        // Posting defers the ad load until after onResume has returned instead of running it
        // inside the lifecycle call.
        adHandler.post(delayedAdLoad);
    }

    @Override
    protected void onPause()
    {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = new ParentChecker().getParentClass(this);
            if (parent != null)
            {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP brings an existing parent instance forward and removes the screens
                // above it in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent class loads, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);
}
