/*
 * Runs a settings screen for a monthly free data quota entered in megabytes, a warning threshold
 * of 60–100 percent picked on a seek bar, and a billing cycle start day from 1 to 31. onCreate
 * builds the whole view tree in code through createViews, and only then does initData load stored
 * or default values into those widgets, so that order must hold. Typing in the quota field enables
 * or disables the other controls and refreshes the warning hint. Dragging the seek bar shows a
 * floating label window that follows the thumb and is removed when the drag ends. Done writes the
 * quota, warning and cycle day out through saveConfig, while cancel just finishes.
 */
package com.evteria.miui.networkassistant.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.ui.BaseActivity;
import com.evteria.miui.networkassistant.ui.component.QEditFrame;
import com.evteria.miui.networkassistant.ui.component.TrafficDragView;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

import android.widget.NumberPicker;

public class TrafficSettingsActivity extends BaseActivity implements TextWatcher, SeekBar.OnSeekBarChangeListener {

    private SeekBar mSeekBar;
    private int mWarningPercent;
    private TrafficDragView mTrafficDragView;
    private int[] mSeekBarLocations;
    private int mSeekbarWidth;
    private int mSeekbarHeight;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;
    private int mToastWidth;
    private int mScreenWidth;
    private long mTraffic;
    private TextView mWarnHintText;
    private NumberPicker mNumberPicker;
    private QEditFrame mFreeTrafficView;
    private GlobalConfig mGlobalConfig;
    private int mMonthStart;
    private WLPolicyService mWLPolicyService;
    private Button mDoneButton;
    private boolean mInitTrafficSettings;
    private String mImsi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this extra is true, initData ignores stored values and starts from an empty quota
        // at 95 percent.
        mInitTrafficSettings = getIntent().getBooleanExtra("com.evteria.miui.networkassistant.ui.settings.TrafficSettingsActivity.traffic_settings_init", false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_done_cancel);
        View customNav = getActionBar().getCustomView();
        TextView textView = (TextView) customNav.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setText(R.string.month_traffic_settings_title);
        }
        Button button = (Button) customNav.findViewById(android.R.id.button1);
        if (button != null) {
            button.setOnClickListener(mCancelOnClickListener);
        }
        mDoneButton = (Button) customNav.findViewById(android.R.id.button2);
        if (mDoneButton != null) {
            mDoneButton.setText(R.string.text_done);
            mDoneButton.setOnClickListener(mDoneOnClickListener);
        }
        setContentView(createViews());
        // These two widths are used by createDragView and updateDragView to keep the floating
        // label fully on screen.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mToastWidth = getResources().getDimensionPixelSize(R.dimen.traffic_setting_toast_width);
        initData();
    }

    private void initData() {
        mGlobalConfig = GlobalConfig.getInstance(getApplicationContext());
        mWLPolicyService = WLPolicyService.getInstance();
        mMonthStart = mWLPolicyService.getCycleDay();
        mImsi = WLTelephonyUtils.getActiveSubscriberId(this);
        if (mInitTrafficSettings) {
            // -1 marks "no quota entered"; onStartTrackingTouch checks for exactly this value
            // before showing the drag label.
            mTraffic = -1;
            mWarningPercent = 95;
        } else {
            mTraffic = BasePreferences.getMonthFreeTraffic(mImsi, mGlobalConfig);
            mWarningPercent = BasePreferences.getWarningPercent(95, mTraffic);
        }
        mNumberPicker.setValue(mMonthStart);
        // Progress is the percentage minus 60. For example, 95 becomes progress 35, and
        // warnPercent() adds the 60 back.
        mSeekBar.setProgress(mWarningPercent - 60);
        // Only a positive quota fills the field and hint; otherwise the seek bar, Done button and
        // picker are disabled until the user types a positive number.
        if (mTraffic > 0) {
            mFreeTrafficView.setText(mTraffic / (1024 * 1024) + "");
            mWarnHintText.setText(getString(R.string.warning_settings_toast, mWarningPercent, (int)(1.0d * mTraffic * mWarningPercent / 100 )));
        } else {
            enableRelationView(false);
        }
    }

    private void saveConfig() {
        // The 1024L factor makes the multiplication long, so 3000 MB gives 3,145,728,000 bytes
        // instead of overflowing int.
        long trafficValue = mFreeTrafficView.getIntValue() * 1024L * 1024;
        Settings.Secure.putLong(getContentResolver(), "data_usage_limit_bytes", trafficValue);
        // The percent is re-read from the seek bar because the user may have moved it since
        // initData.
        mWarningPercent = warnPercent();
        WLPolicyService.getInstance().setWarningBytes(trafficValue * mWarningPercent / 100);
        // With a subscriber id the key becomes "<imsi>_free_traffic", so each SIM keeps its own
        // quota; without one, the shared unprefixed key is used.
        if (!TextUtils.isEmpty(mImsi)) {
            StringBuilder builder = new StringBuilder(32);
            builder.append(mImsi).append('_').append("free_traffic");
            mGlobalConfig.Set(builder.toString(), trafficValue + "");
        } else {
            mGlobalConfig.Set("free_traffic", trafficValue + "");
        }
        mGlobalConfig.SaveNow();
        int monthStart = mNumberPicker.getValue();
        // The cycle day is pushed to the policy service only when the picker value differs from
        // the one loaded in initData.
        if (mMonthStart != monthStart) {
            mMonthStart = monthStart;
            WLPolicyService.getInstance().setCycleDay(mMonthStart);
        }
        // A zero quota still gets saved to settings and config above, but no policy is set and no
        // update is broadcast.
        if (trafficValue > 0) {
            boolean exceLimi = true;
            if (!TextUtils.isEmpty(mImsi)) {
                StringBuilder builder = new StringBuilder(32);
                builder.append(mImsi).append('_').append("exce_limi_disc");
                if (mGlobalConfig.Get(builder.toString()) != null) {
                    exceLimi = mGlobalConfig.getBoolean(builder.toString(), true);
                } else {
                    exceLimi = mGlobalConfig.getBoolean(builder.toString(), true);
                }
            } else {
                exceLimi = mGlobalConfig.getBoolean("exce_limi_disc", true);
            }
            // For example, a 1024 MB quota is 1,073,741,824 bytes, and at 95 percent integer
            // division gives 1,020,054,732 warning bytes.
            long warningBytes = trafficValue * mWarningPercent / 100;
            // When the per-SIM or shared "exce_limi_disc" flag is true (the default), the quota is
            // passed as the limit; otherwise -1 goes in its place and only the warning bytes are
            // set.
            if (exceLimi) {
                mWLPolicyService.setPolicy(mMonthStart, trafficValue, warningBytes);
            } else {
                mWLPolicyService.setPolicy(mMonthStart, -1L, warningBytes);
            }
            // The system is notified only after setPolicy has run, so it sees the new values.
            WLUtils.notifySystemPolicyUpdate(TrafficSettingsActivity.this);
        }
    }

    // The seek bar covers warning percentages from 60 to 100.
    private int warnPercent() {
        return mSeekBar.getProgress() + 60;
    }

    /**
     * Stacks, top to bottom: the quota field, a title row with the right-aligned hint, the seek
     * bar panel, the cycle day title, the picker with its "day" label, and the clickable
     * unknown-quota link.
     */
    private LinearLayout createViews() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        mFreeTrafficView = new QEditFrame(this);
        mFreeTrafficView.setHint(R.string.input_hint, R.drawable.uint_mega);
        mFreeTrafficView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Ten digits can exceed int range (9999999999), in which case parseInt in afterTextChanged
        // throws and the quota is treated as missing.
        mFreeTrafficView.setInputFilter(new InputFilter[]{new InputFilter.LengthFilter(10)});
        mFreeTrafficView.setTitle(R.string.edit_frame_free_traffic_title);
        mFreeTrafficView.addTextChangedListener(this);
        LinearLayout.LayoutParams freeTrafficViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        freeTrafficViewParams.topMargin = (int) (20 * mDensity);
        freeTrafficViewParams.leftMargin = freeTrafficViewParams.rightMargin = (int) (9 * mDensity);
        linearLayout.addView(mFreeTrafficView, freeTrafficViewParams);


        LinearLayout warnLayout = new LinearLayout(this);
        warnLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (15 * mDensity);
        linearLayout.addView(warnLayout, layoutParams);
        LinearLayout warnTitleLayout = new LinearLayout(this);
        warnTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams paramsHorizontal = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsHorizontal.leftMargin = paramsHorizontal.rightMargin = (int) (15 * mDensity);
        paramsHorizontal.bottomMargin = (int) (2 * mDensity);
        warnLayout.addView(warnTitleLayout, paramsHorizontal);

        TextView warnHintTitle = new TextView(this, null, android.R.attr.textAppearanceLarge);
        warnHintTitle.setText(R.string.edit_frame_warning_title);
        LinearLayout.LayoutParams paramsWeight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        paramsWeight.leftMargin = (int) (6 * mDensity);
        warnTitleLayout.addView(warnHintTitle, paramsWeight);

        mWarnHintText = new TextView(this, null, android.R.attr.textAppearanceLarge);
        mWarnHintText.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams paramsGravity = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsGravity.gravity = Gravity.RIGHT;
        warnTitleLayout.addView(mWarnHintText, paramsGravity);

        LinearLayout seekContent = new LinearLayout(this);
        seekContent.setOrientation(LinearLayout.VERTICAL);
        seekContent.setBackgroundResource(R.drawable.warnning_seek_bg);

        LinearLayout.LayoutParams seekContentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekContentParams.leftMargin = seekContentParams.rightMargin = (int) (15 * mDensity);
        warnLayout.addView(seekContent, seekContentParams);

        View numberView = WLUiUtils.createNumberView(this);

        LinearLayout.LayoutParams numberViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        numberViewParams.leftMargin = (int) (8 * mDensity);
        numberViewParams.rightMargin = (int) (6 * mDensity);
        seekContent.addView(numberView, numberViewParams);
        LayoutInflater flater = LayoutInflater.from(this);
        flater.inflate(R.layout.traffic_settings_seek_bar, seekContent);
        mSeekBar = (SeekBar) seekContent.findViewById(R.id.traffic_settings_seek_bar);
        // A maximum of 40 pairs with the +60 offset in warnPercent, covering 60 to 100 percent.
        mSeekBar.setMax(40);
        mSeekBar.setOnSeekBarChangeListener(this);
        TextView monthStartTitle = new TextView(this, null, android.R.attr.textAppearanceLarge);
        monthStartTitle.setText(R.string.edit_frame_month_start_title);
        LinearLayout.LayoutParams monthStartTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        monthStartTitleParams.topMargin = (int) (15 * mDensity);
        monthStartTitleParams.leftMargin = (int) (21 * mDensity);
        linearLayout.addView(monthStartTitle, monthStartTitleParams);
        int height = (int) (230 * mDensity);
        RelativeLayout numberContent = new RelativeLayout(this);
        LinearLayout.LayoutParams numberContentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        linearLayout.addView(numberContent, numberContentParams);
        mNumberPicker = new NumberPicker(this);
        // The picker range 1–31 is the allowed cycle start day read back in saveConfig.
        mNumberPicker.setMaxValue(31);
        mNumberPicker.setMinValue(1);
        RelativeLayout.LayoutParams numberPickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numberPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        numberContent.addView(mNumberPicker, numberPickerParams);

        TextView dayText = new TextView(this);
        dayText.setText(R.string.text_day);
        dayText.setTextColor(getResources().getColor(R.color.text_color_orange));
        dayText.getPaint().setFakeBoldText(true);
        RelativeLayout.LayoutParams dayTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Places the label 20dp above the vertical middle of the 230dp box and 20dp right of the
        // screen's horizontal centre, where the centred picker sits.
        dayTextParams.topMargin = height / 2 - (int) (20 * mDensity);
        dayTextParams.leftMargin = width / 2 + (int) (20 * mDensity);
        numberContent.addView(dayText, dayTextParams);
        TextView unknownTrafficTitle = new TextView(this);
        unknownTrafficTitle.setTextColor(getResources().getColor(R.color.text_color_orange));
        unknownTrafficTitle.setText(R.string.unknown_free_traffic_text);
        unknownTrafficTitle.setOnClickListener(mUnknownTrafficListener);
        LinearLayout.LayoutParams unknownParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        unknownParams.setMargins((int) (16 * mDensity), (int) (8 * mDensity), (int) (6 * mDensity), (int) (10 * mDensity));
        unknownParams.gravity = Gravity.CENTER;
        linearLayout.addView(unknownTrafficTitle, unknownParams);
        return linearLayout;
    }

    /**
     * Finishes without calling saveConfig, so nothing typed or picked is stored.
     */
    private OnClickListener mCancelOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * saveConfig runs before setResult and finish, so the caller receiving RESULT_OK sees the
     * values already written.
     */
    private OnClickListener mDoneOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            saveConfig();
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Shows an explanatory dialog whose only button dismisses it; no settings change.
     */
    private OnClickListener mUnknownTrafficListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TrafficSettingsActivity.this);
            builder.setCancelable(true);
            builder.setTitle(R.string.unknown_free_traffic_title);
            builder.setMessage(R.string.unknown_free_traffic_hint);
            builder.setPositiveButton(R.string.i_known_button, null);
            builder.show();
        }
    };


    @Override
    protected boolean noOptionsMenu() {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Empty or non-numeric text makes parseInt throw, and the exception is swallowed, leaving
     * mTraffic at -1 so the related views get disabled.
     */
    @Override
    public void afterTextChanged(Editable s) {
        mTraffic = -1;
        try {
            mTraffic = Integer.parseInt(s.toString());
        } catch (Exception e) {
        }
        if (mTraffic > 0) {
            enableRelationView(true);
            // The hint uses the current seek bar percent; for example, 2048 MB at 95 percent shows
            // (int)(2048 * 95 / 100.0) = 1945.
            mWarnHintText.setText(getString(R.string.warning_settings_toast, warnPercent(), (int)(1.0d * mTraffic * warnPercent() / 100)));
        } else {
            enableRelationView(false);
        }
    }

    /**
     * These three controls are toggled together, so the Done button is never enabled while the
     * others stay locked.
     */
    private void enableRelationView(boolean enabled) {
        mSeekBar.setEnabled(enabled);
        mDoneButton.setEnabled(enabled);
        mNumberPicker.setEnabled(enabled);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags move the label; the setProgress call in initData reports fromUser false
        // and is ignored here.
        if (fromUser) {
            initDrag();
            if (null == mTrafficDragView) {
                createDragView();
            } else {
                updateDragView(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only exactly -1 skips the label, so a quota of 0 still shows it. The keyboard is hidden
        // so it does not cover the drag.
        if (-1 != mTraffic) {
            initDrag();
            if (null == mTrafficDragView) {
                createDragView();
            } else {
                updateDragView(seekBar.getProgress());
            }
            hideInputPanel();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The label text is copied before the window is removed, so the final percent and amount
        // remain in the hint.
        String warnTrafficText = null;
        try {
            if (null != mTrafficDragView) {
                warnTrafficText = mTrafficDragView.getText();
                mWindowManager.removeView(mTrafficDragView);
                mTrafficDragView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the reference in finally means the next drag creates a fresh label even if
            // removeView threw.
            mTrafficDragView = null;
        }
        if (null != warnTrafficText) {
            mWarnHintText.setText(warnTrafficText);
        }
    }

    /**
     * Any exception from looking up the edit text or its window token is ignored, leaving the
     * keyboard as it was.
     */
    private void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(mFreeTrafficView.editText().getWindowToken(), 0);
        } catch (Exception e) {
        }

    }

    /**
     * Each value is fetched once and cached, so later drags reuse the seek bar position and size
     * measured on the first drag.
     */
    private void initDrag() {
        if (null == mWindowManager) {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        if (null == mSeekBarLocations) {
            mSeekBarLocations = new int[2];
            mSeekBar.getLocationOnScreen(mSeekBarLocations);
        }
        if (mSeekbarWidth <= 0) {
            mSeekbarWidth = mSeekBar.getWidth();
            mSeekbarHeight = mSeekBar.getHeight();
        }
    }

    private void createDragView() {
        int progress = mSeekBar.getProgress();
        // The thumb's x is the bar's left edge plus width * progress / 40, minus half the label
        // width to centre it; for example, 30 + 800 * 20 / 40 - 200 / 2 = 330. It is then clamped
        // to 0 through screen width minus label width.
        int x = mSeekBarLocations[0] + mSeekbarWidth * progress / 40 - mToastWidth / 2;
        if (x < 0) {
            x = 0;
        }
        if (x > mScreenWidth - mToastWidth) {
            x = mScreenWidth - mToastWidth;
        }
        // y puts the label one seek bar height plus 2dp above the bar's top; LEFT|TOP gravity
        // makes x and y absolute screen coordinates.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, x, mSeekBarLocations[1] - mSeekbarHeight - (int) (2 * mDensity),
                WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams = params;
        mTrafficDragView = new TrafficDragView(this);
        // The amount is computed in long arithmetic as mTraffic * percent / 100, matching the hint
        // format used in afterTextChanged.
        mTrafficDragView.setText(getString(R.string.warning_settings_toast, progress + 60, mTraffic * (progress + 60) / 100));
        mWindowManager.addView(mTrafficDragView, params);
    }


    /**
     * Reuses the params saved by createDragView, changing only the text and x; y stays where the
     * first drag placed it.
     */
    private void updateDragView(int progress) {
        mTrafficDragView.setText(getString(R.string.warning_settings_toast, progress + 60, mTraffic * (progress + 60) / 100));
        int x = mSeekBarLocations[0] + mSeekbarWidth * progress / 40 - mToastWidth / 2;
        if (x < 0) {
            x = 0;
        }
        if (x > mScreenWidth - mToastWidth) {
            x = mScreenWidth - mToastWidth;
        }
        mLayoutParams.x = x;
        mWindowManager.updateViewLayout(mTrafficDragView, mLayoutParams);
    }
}
