/*
 * Shows one alert chosen by the error code extra and finishes the activity once the alert is
 * dismissed. Code 0, also the value used when the extra is missing, reports a failed sync with a
 * consult number picked from the carrier tag and offers a retry that starts traffic correction.
 * Code 1 shows the supplied error text or a fallback message. Any other code shows a no-command
 * message.
 */
package com.evteria.miui.networkassistant.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.networkassistant.traffic.ITrafficCorrection;
import com.miui.networkassistant.traffic.TrafficControlManager;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.dasyn.CarrierSettings;

public class SyncTrafficFailDialog extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener
{

    private int mErrorCode;
    private String mErrContent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mErrorCode = getIntent().getIntExtra("com.evteria.miui.networkassistant.error_code", 0);
        // May be null; it is read only for code 1, where null or empty falls back to the fail
        // title text.
        mErrContent = getIntent().getStringExtra("com.evteria.miui.networkassistant.err_content");
        showActionDialog();
    }
    
    private void showActionDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIconAttribute(android.R.attr.alertDialogIcon);
        if(mErrorCode==0){
            dialog.setTitle(R.string.sync_traffic_fail_title);
            
            CarrierSettings carrierSettings = new CarrierSettings(getApplicationContext());
            String carrierTag = carrierSettings.getCarrierTag();
            // An unmatched non-null tag keeps this initial number, while a null tag takes the same
            // number as the first named tag.
            String consultNumber = "10000";
            if(carrierTag != null)
            {
                if ("CMCC".equals(carrierTag))
                {
                    consultNumber = "10086";
                } else if ("UNICOM".equals(carrierTag))
                {
                    consultNumber = "10010";
                }
            }else{
                consultNumber = "10086";
            }
            dialog.setMessage(getString(R.string.sync_traffic_fail_message, consultNumber));
            // Retry goes to this activity's onClick; cancel has no listener and only closes the
            // dialog.
            dialog.setPositiveButton(R.string.retry, this);
            dialog.setNegativeButton(android.R.string.cancel, null);
        }else if(1==mErrorCode){
            dialog.setTitle(R.string.app_name);
            if(TextUtils.isEmpty(mErrContent)){
                dialog.setMessage(R.string.sync_traffic_fail_title);
            }else{
                dialog.setMessage(mErrContent);
            }
            dialog.setPositiveButton(android.R.string.ok, null);
        }else{
            dialog.setTitle(R.string.sync_traffic_no_cmd_title);
            dialog.setMessage(R.string.sync_traffic_no_cmd_detail);
            dialog.setPositiveButton(android.R.string.ok, null);
        }
        
        // show() returns the dialog, so the dismiss listener is attached after showing; a button
        // click or back press then dismisses it and ends the activity.
        dialog.show().setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the code-0 retry button passes this listener, so this runs only for retry, before
        // the dismiss closes the activity.
        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            ITrafficCorrection manager = TrafficControlManager
                    .getTrafficCorrectionInstance(this);
            manager.startCorrection(true);
            Toast.makeText(this, R.string.sync_traffic_ing, Toast.LENGTH_SHORT).show();
        }
    }
}
