/*
 * Shows a dialog where the user types this month's used traffic and picks a unit from the spinner,
 * then saves it as an offset against the measured amount. The constructor builds and shows the
 * dialog with Save disabled. The text watcher enables Save only for input with at most one decimal
 * point, and trims digits past the second decimal place. On Save the entered value is scaled by
 * the chosen unit and written to secure settings with a timestamp; the system policy is then
 * notified and the listener is called.
 */
package com.evteria.miui.networkassistant.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.widget.Button;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.ui.component.QEditSpinner;
import com.evteria.miui.networkassistant.utils.WLUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManualAdjustDialog {
    /**
     * Set from the constructor's first argument, then replaced on Save by the entered amount
     * multiplied into base units.
     */
    private long mManualUsedTraffic;
    /**
     * Measured usage for the month; the saved adjustment is the entered amount minus this.
     */
    private final long mMonthUsedTraffic;
    private ManualAdjustListener mManualAdjustListener;
    private Context mContext;
    
    public ManualAdjustDialog(Context context, long totalTraffic, long useTraffic, ManualAdjustListener manualAdjustListener) {
        mContext = context;
        mManualUsedTraffic = totalTraffic;
        mMonthUsedTraffic = useTraffic;
        mManualAdjustListener = manualAdjustListener;
        
        AlertDialog adlg = new AlertDialog.Builder(context).create();
        adlg.setCancelable(true);
        
        adlg.setTitle(R.string.manual_input_used_traffic_title);
        final Resources resources = mContext.getResources();
        adlg.setButton(DialogInterface.BUTTON_POSITIVE,
                resources.getString(R.string.save), mManualAdjustTrafficOnClick);
        adlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                resources.getString(android.R.string.cancel), mManualAdjustTrafficOnClick);
        mQEditText = new QEditSpinner(context);
        mQEditText.addTextChangedListener(mManualAdjust);
        mQEditText
                .setInputType(InputType.TYPE_CLASS_NUMBER);
        mQEditText.setInputFilter(new InputFilter[] { new InputFilter.LengthFilter(
                8) });
        // Accepts digits and '.', so several dots can still be typed; the watcher below disables
        // Save for those.
        mQEditText.setKeyListener(new NumberKeyListener() {
            
            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }
            
            @Override
            protected char[] getAcceptedChars() {
                return new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.' }; 
            }
        });
        mQEditText.setHint(R.string.manual_input_used_traffic_hint);
        adlg.setView(mQEditText);
        adlg.show();
        // getButton returns the button only once the dialog is shown, so Save is disabled after
        // show.
        mButton = adlg.getButton(DialogInterface.BUTTON_POSITIVE);
        mButton.setEnabled(false);
    }

    // 手动调整本月已用流量
    private DialogInterface.OnClickListener mManualAdjustTrafficOnClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Cancel needs no work here, since the dialog closes on either button.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                double realUsedTraffic = mManualUsedTraffic;
                double useTraffic;

                // Text that cannot be parsed, such as a lone ".", returns without saving anything.
                try {
                    useTraffic = Double
                            .parseDouble(mQEditText.getText());
                } catch (Exception e) {
                    return;
                }
                // The spinner position picks a multiplier: 1 for position 0 or any unlisted
                // position, 1024 for 1, 1024² for 2 and 1024³ for 3. For example, "1.5" at
                // position 2 gives round(1.5 × 1048576) = 1572864.
                long base = 1;
                switch (mQEditText.getSelectedItemPosition()) {
                case 1:
                    base = 1024;
                    break;
                case 2:
                    base = 1024 * 1024;
                    break;
                case 3:
                    // 1024³ is 2^30, which still fits in an int before it is widened to long.
                    base = 1024 * 1024 * 1024;
                    break;
                default:
                break;
                }
                mManualUsedTraffic = Math.round(base * useTraffic);
                Settings.Secure.putLong(mContext.getContentResolver(),
                        "data_usage_adjusting_time", 
                        System.currentTimeMillis());
                // Stores the difference between entered and measured usage; 1572864 entered with
                // 1000000 measured gives 572864, and the value is negative when the entry is below
                // the measured amount.
                Settings.Secure.putLong(
                        mContext.getContentResolver(),
                        "data_usage_adjustment",
                        (mManualUsedTraffic - mMonthUsedTraffic));
                WLUtils.notifySystemPolicyUpdate(mContext);

                if (null != mManualAdjustListener) {
                    mManualAdjustListener.updateManualAdjust();
                }
            }
        }
    };
    // 匹配含有两个小数点的输入
    private Pattern mPattern = Pattern.compile("\\d*\\.\\d*\\.\\d*");
    private QEditSpinner mQEditText;
    private Button mButton;
    private TextWatcher mManualAdjust = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text without a dot enables Save if it is non-blank. With a dot, anything more than
            // two places after the first dot is deleted: "1.2345" has its dot at index 1 and
            // length 6, so text from index 4 on goes, leaving "1.23".
            String trafficString = s.toString();
            if (null == trafficString) {
                mButton.setEnabled(false);
                return;
            }
            int index = trafficString.indexOf(".");
            if (-1 == index) {
                // 如果只有在正整数
                if (trafficString.trim().length() > 0) {
                    mButton.setEnabled(true);
                    return;
                }
                mButton.setEnabled(false);
                return;
            }

            // 如果包括一个小数点
            int length = trafficString.length();
            if ((length - (index + 1)) > 2) {
                // 小数点后 只能有两个位
                int endIndex = index + 1 + 2;
                s.delete(endIndex, length);
            }

            // 再验证
            trafficString = s.toString();
            // Re-reads the text, since the delete above may have changed it.
            index = trafficString.indexOf(".");
            if (-1 == index) {
                mButton.setEnabled(true);
                return;
            }

            // A match means a second dot: "1.2.3" is first cut to "1.2." and then disables Save,
            // while "1.23" or ".5" enable it.
            Matcher m = mPattern.matcher(trafficString);
            if (m.find()) {
                mButton.setEnabled(false);
            } else {
                mButton.setEnabled(true);
            }
        }
    };
    /**
     * Called after an adjustment has been saved, so the owner can refresh what it shows.
     */
    public interface ManualAdjustListener {
        public void updateManualAdjust();
    }
}
