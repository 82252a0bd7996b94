/*
 * Lets the user edit three values for the active subscriber (sender port, sender command and
 * receiver port) and stores them in the shared CustomAdjustConfig. onCreate sets up an action bar
 * with cancel and done buttons. It then calls createViews to build the three edit fields, and
 * initData to load the stored values for the subscriber ID into them. On done, checkDataValid
 * copies the fields into the string fields and rejects any empty one; saveConfig then writes only
 * the keys that changed and saves once. Without a subscriber ID nothing is loaded or saved, and
 * done just closes.
 */
package com.evteria.miui.networkassistant.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.data.CustomAdjustConfig;
import com.evteria.miui.networkassistant.data.CustomAdjustSettings;
import com.evteria.miui.networkassistant.ui.BaseActivity;
import com.evteria.miui.networkassistant.ui.component.QEditFrame;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

public class CustomAdjustSettingsActivity extends BaseActivity {

    /**
     * Working copies of the subscriber ID and the three values. The sender port follows every edit
     * through its watcher, while the command and receiver port are refreshed from the views only
     * by initData and checkDataValid.
     */
    private String mImsi, mSenderPort, mSenderCommand, mReceiverPort;
    private QEditFrame mSenderPortView, mCommandView, mReceiverPortView;
    private CustomAdjustConfig mCustomAdjustConfig;
    private Button mDoneButton;
    /**
     * Cancel closes without setting a result, so the caller sees the default canceled result.
     */
    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener mDoneOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no subscriber ID there is no key prefix to store under, so done behaves like
            // cancel.
            if (!TextUtils.isEmpty(mImsi)) {
            	// Stops at the first empty field; checkDataValid has already shown a toast, and
            	// the screen stays open so the user can fill it in.
            	if (!checkDataValid()) {
            		return;
            	}
                saveConfig();
                // The empty intent carries only RESULT_OK; the caller learns that values may have
                // changed, not what they are.
                Intent data = new Intent();
                setResult(Activity.RESULT_OK, data);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom layout is looked up for a title, button1 as cancel and button2 as done; each
        // lookup is null-checked, so a layout missing one of them still loads.
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);

        getActionBar().setCustomView(R.layout.action_bar_done_cancel);
        View x = getActionBar().getCustomView();

        TextView title = (TextView) x.findViewById(android.R.id.title);
        if (null != title) {
            title.setText(R.string.custom_adjust_title);
        }
        Button btn = (Button) x.findViewById(android.R.id.button1);
        if (null != btn) {
            btn.setOnClickListener(mCancelOnClickListener);
        }
        mDoneButton = (Button) x.findViewById(android.R.id.button2);
        if (null != mDoneButton) {
            mDoneButton.setText(R.string.text_done);
            mDoneButton.setOnClickListener(mDoneOnClickListener);
        }
        // createViews must run before initData, because initData writes the stored values into the
        // views that createViews makes.
        setContentView(createViews());
        initData();
    }

    private void initData() {
        mCustomAdjustConfig = CustomAdjustConfig.getInstance();
        // The active subscriber ID is the prefix of every stored key, so an empty result disables
        // both loading and saving.
        mImsi = WLTelephonyUtils.getActiveSubscriberId(this);
        if (!TextUtils.isEmpty(mImsi)) {
            CustomAdjustSettings customAdjustSettings = new CustomAdjustSettings(
                    mImsi);
            mSenderPort = customAdjustSettings.senderPort();
            mSenderCommand = customAdjustSettings.senderCommand();
            mReceiverPort = customAdjustSettings.receiverPort();
            // Setting the sender text fires its watcher, which also sets mSenderPort.
            // mReceiverPort was assigned just above, so the watcher copies the sender into the
            // receiver view only when the stored receiver port is empty.
            mSenderPortView.setText(mSenderPort);
            mCommandView.setText(mSenderCommand);
            mReceiverPortView.setText(mReceiverPort);
        }
    }

    /**
     * Keys have the form subscriberId_adjust_sender, _adjust_command and _adjust_receiver; for ID
     * 123 the command key is 123_adjust_command. Each value is written only when it differs from
     * what Get returns, and SaveNow runs at most once, only if something changed. Callers reach
     * this only after checkDataValid, so the three strings are non-empty and equals is never
     * called on null.
     */
    private synchronized void saveConfig() {
        if (!TextUtils.isEmpty(mImsi)) {
            boolean commit = false;
            StringBuilder key = new StringBuilder(64);
            String memCacheData;
            key.append(mImsi).append('_').append("adjust_sender");
            memCacheData = mCustomAdjustConfig.Get(key.toString());
            if (!mSenderPort.equals(memCacheData)) {
                commit = true;
                mCustomAdjustConfig.Set(key.toString(), mSenderPort);
            }
            
            // Empties the builder so the next key reuses the same buffer.
            key.delete(0, key.length());
            key.append(mImsi).append('_').append("adjust_command");
            memCacheData = mCustomAdjustConfig.Get(key.toString());
            if (!mSenderCommand.equals(memCacheData)) {
                commit = true;
                mCustomAdjustConfig.Set(key.toString(), mSenderCommand);
            }
            
            key.delete(0, key.length());
            key.append(mImsi).append('_').append("adjust_receiver");
            memCacheData = mCustomAdjustConfig.Get(key.toString());
            if (!mReceiverPort.equals(memCacheData)) {
                commit = true;
                mCustomAdjustConfig.Set(key.toString(), mReceiverPort);
            }

            if (commit) {
            	mCustomAdjustConfig.SaveNow();
            }
        }
    }

    private LinearLayout createViews() {
        LinearLayout containerLayout = new LinearLayout(this);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        mSenderPortView = new QEditFrame(this);
        mSenderPortView.setHint(R.string.custom_adjust_sender_hint);
        mSenderPortView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // TYPE_CLASS_NUMBER gives a numeric keyboard and the length filter caps the port at 20
        // characters.
        mSenderPortView.setInputFilter(new InputFilter[]{ new InputFilter.LengthFilter(20)});
        mSenderPortView.setTitle(R.string.custom_adjust_sender);
        mSenderPortView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps mSenderPort in step with typing and prefills the receiver view while
				// mReceiverPort is empty. Typing in the receiver field does not update
				// mReceiverPort, so it stays as loaded until checkDataValid runs.
				mSenderPort = s.toString();
				if (!TextUtils.isEmpty(s) 
						&& TextUtils.isEmpty(mReceiverPort)) {
					mReceiverPortView.setText(mSenderPort);
				}
			}
		});
        
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in dp scaled by mDensity from the base class; for example, 20 dp at density
        // 2.0 becomes 40 px.
        param.topMargin = (int) (20 * mDensity);
        param.leftMargin = (int) (9 * mDensity);
        param.rightMargin = param.leftMargin;
        containerLayout.addView(mSenderPortView, param);
        
        mCommandView = new QEditFrame(this);
        mCommandView.setHint(R.string.custom_adjust_command_hit);
        mCommandView.setInputType(InputType.TYPE_CLASS_TEXT);
        mCommandView.setTitle(R.string.custom_adjust_command);
        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin = (int) (20 * mDensity);
        param.leftMargin = (int) (9 * mDensity);
        param.rightMargin = param.leftMargin;
        containerLayout.addView(mCommandView, param);
        
        mReceiverPortView = new QEditFrame(this);
        mReceiverPortView.setHint(R.string.custom_adjust_receiver_hint);
        mReceiverPortView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mReceiverPortView.setTitle(R.string.custom_adjust_receiver);
        mReceiverPortView.setInputFilter(new InputFilter[]{ new InputFilter.LengthFilter(20)});
        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin = (int) (20 * mDensity);
        param.leftMargin = (int) (9 * mDensity);
        param.rightMargin = param.leftMargin;
        containerLayout.addView(mReceiverPortView, param);
        
        // A gray note with no top margin, placed directly under the receiver field.
        TextView sameText = new TextView(this, null, android.R.attr.textAppearanceLarge);
        sameText.setTextColor(Color.LTGRAY);
        sameText.setText(R.string.custom_adjust_recevier_same_with_sender);
        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.leftMargin = (int) (21 * mDensity);
        param.rightMargin = param.leftMargin;
        containerLayout.addView(sameText, param);
        
        return containerLayout;
    }

    @Override
    protected boolean noOptionsMenu() {
        return false;
    }

    /**
     * Reads the fields in order (sender, command, receiver) into the string fields. It returns
     * false at the first empty one after a long toast naming that field, and leaves the later
     * fields unread.
     */
    private boolean checkDataValid() {
    	mSenderPort = mSenderPortView.getText();
    	if (TextUtils.isEmpty(mSenderPort)) {
    		Toast.makeText(this, getString(R.string.custom_adjust_is_empty, getString(R.string.custom_adjust_sender)),
    				Toast.LENGTH_LONG).show();
    		return false;
    	}
    	mSenderCommand = mCommandView.getText();
    	if (TextUtils.isEmpty(mSenderCommand)) {
    		Toast.makeText(this, getString(R.string.custom_adjust_is_empty, getString(R.string.custom_adjust_command)),
    				Toast.LENGTH_LONG).show();
    		return false;
    	}
    	mReceiverPort = mReceiverPortView.getText();
    	if (TextUtils.isEmpty(mReceiverPort)) {
    		Toast.makeText(this, getString(R.string.custom_adjust_is_empty, getString(R.string.custom_adjust_receiver)),
    				Toast.LENGTH_LONG).show();
    		return false;
    	}
    	return true;
    }
}
