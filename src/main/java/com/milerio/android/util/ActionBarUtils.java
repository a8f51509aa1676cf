package com.milerio.android.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import java.util.Objects;

/**
 * Helpers for the {@link ActionBar} and for switching activities.
 */
public class ActionBarUtils
{  
	/**
	 * The strategy holds no state, so one shared instance serves all activities.
	 */
	private static final ActionBarHomeUpStrategy strategy = new HomeUpActionBar();
	
    /**
     * Enables the "Up" button in the {@link ActionBar} of the given {@link Activity}
     * (returned by {@link Activity#getActionBar()}).
     * 
     * @param activity  The {@link Activity} that should activate the "Up" navigation of its {@link ActionBar}. 
     * 
     * @throws NullPointerException if the activity has no action bar.
     */
    public static void enableHomeUp(Activity activity)
    {
    	strategy.setHomeUpEnabled(activity, true);
    }
    
    private interface ActionBarHomeUpStrategy
    {
    	void setHomeUpEnabled(Activity activity, boolean enabled);
    }

    private static class HomeUpActionBar implements ActionBarHomeUpStrategy
    {
        @Override
        public void setHomeUpEnabled(Activity activity, boolean enabled)
        {
        	ActionBar bar = activity.getActionBar();
        	// getActionBar() is null when the activity's theme has no action bar. This turns that
        	// case into a NullPointerException with a clear message.
        	Objects.requireNonNull(bar, "No action bar available!");
        	bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }


    /**
     * Starts the given activity and finishes the current {@link Activity} afterwards.
     * <p>Sets the flag {@link Intent#FLAG_ACTIVITY_CLEAR_TOP} on the started {@link Intent}.</p>
     * 
     * @param currentActivitiy  the calling {@link Activity} that wants to start another Activity.
     * @param targetActivity    {@link Class} of the {@link Activity} you want to launch.
     */
    public static void startActivityAndFinish(Activity currentActivitiy, Class<? extends Activity> targetActivity)
    {
        Intent intent = new Intent(currentActivitiy, targetActivity);
        // If the target already exists in the task, CLEAR_TOP removes the activities above it
        // instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        currentActivitiy.startActivity(intent);
        // finish() runs after startActivity, so the current activity leaves the back stack once
        // the target has been requested.
        currentActivitiy.finish();
    }
    
}
