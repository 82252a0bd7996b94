/*
 * Base for activities that show an up arrow and title in the action bar, finish when that arrow is
 * tapped, and let each subclass decide through noOptionsMenu whether the hardware Menu key is
 * swallowed.
 */
package com.miui.networkassistant.base.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

public abstract class BaseActivity extends Activity {

  protected Context mContext;
  protected float mDensity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Density and context are captured once here, so subclasses may read them only after calling
    // super.onCreate.
    mDensity = getResources().getDisplayMetrics().density;
    mContext = this;
    getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
        | ActionBar.DISPLAY_SHOW_TITLE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (KeyEvent.KEYCODE_MENU == keyCode && noOptionsMenu()) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * @return true to consume the Menu key
   */
  protected abstract boolean noOptionsMenu();

}
