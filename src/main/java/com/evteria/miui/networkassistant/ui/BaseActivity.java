package com.evteria.miui.networkassistant.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.evteria.miui.networkassistant.data.GlobalConfig;

/**
 * Base Activity providing shared density, config and action bar setup.
 */
public abstract class BaseActivity extends Activity
{
    protected float mDensity;

    protected GlobalConfig mGlobalConfig;

    /**
     * Caches the screen density so subclasses can convert dp to pixels. It also shows home as up,
     * and selecting up finishes the activity.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mDensity = getResources().getDisplayMetrics().density;

        mGlobalConfig = GlobalConfig.getInstance(getApplicationContext());

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Up finishes this activity rather than navigating to a declared parent.
            case android.R.id.home:
                this.finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        /*
         * Swallow the KEYCODE_MENU when the subclass reports that it has no
         * options menu to show.
         */
        if (KeyEvent.KEYCODE_MENU == keyCode && noOptionsMenu())
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * If has any Menu to show. If no Menu to show, will block the default
     * behavior when use click the Menu key.
     * 
     * @return True if this activity has no Option Menu to show.
     */
    protected abstract boolean noOptionsMenu();
}
