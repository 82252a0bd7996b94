/*
 * Runs a flow made only of dialogs that asks the user to set up traffic settings, or carrier
 * settings when the carrier extra is true. onCreate reads that extra and whether the operator
 * counts as domestic, and both choose the dialog texts and where the flow leads. Accepting the
 * first dialog opens the adjust-traffic page in the carrier case, or otherwise the traffic
 * settings screen for a result. Cancelling it shows a hint dialog that can still reach the same
 * destination or finish. onActivityResult continues or closes the flow after traffic settings,
 * with finish() closing the activity on the way out.
 */
package com.evteria.miui.networkassistant.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.ui.settings.AdjustTrafficPage;
import com.evteria.miui.networkassistant.ui.settings.TrafficSettingsActivity;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

public class NotifyTrafficSettings extends Activity implements DialogInterface.OnDismissListener
{
    /**
     * When true, both dialogs lead to the adjust-traffic page instead of traffic settings.
     */
    private boolean mCarrierSettings;

    /**
     * Changes the first message, the hint dialog's second button label, and whether a successful
     * settings result goes on to adjust traffic.
     */
    private boolean mIsOverseas;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing extra counts as false.
        mCarrierSettings = getIntent().getBooleanExtra("com.evteria.miui.networkassistant.ui.carrier", false);
        mIsOverseas = !WLTelephonyUtils.isChinaOperator(this);
        showNotifyDialog();
    }

    private void showNotifyDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        // Cancelling does not end the activity; it shows the hint dialog first.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               showHintDialog();
            }
        });

        // The carrier message takes precedence over the overseas one.
        if (mCarrierSettings)
        {
            dialog.setMessage(R.string.notify_carrier_settings_title);
        } else
        {
            if (mIsOverseas)
            {
                dialog.setMessage(R.string.overseas_unknown_traffic_hint);
            } else
            {
                dialog.setMessage(R.string.notify_traffic_settings_title);
            }
        }
        // The chosen pop method decides whether this activity finishes right away.
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (mCarrierSettings)
                {
                    popAdjustTraffic();
                } else
                {
                    popTrafficSettings();
                }
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showHintDialog();
            }
        });
        dialog.show();
    }

    private void showHintDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        // Cancelling the hint dialog is a way out and ends the activity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
        dialog.setMessage(R.string.notify_traffic_settings_cancel_hint);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        // The label follows the same order as the first message: carrier, then overseas, then
        // default.
        final int negativeButtonResId;
        if (mCarrierSettings)
        {
            negativeButtonResId = R.string.carrier_settings_button;
        } else if (mIsOverseas)
        {
            negativeButtonResId = R.string.overseas_menu_traffic_settings;
        } else
        {
            negativeButtonResId = R.string.menu_traffic_settings;
        }
        // This button is the way forward here, taking the same route as OK in the first dialog.
        dialog.setNegativeButton(negativeButtonResId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (mCarrierSettings)
                {
                    popAdjustTraffic();
                } else
                {
                    popTrafficSettings();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 256 is the request code used in popTrafficSettings, so the two must change together. On
        // RESULT_OK only domestic users go on to the adjust-traffic page; for overseas users the
        // flow ends here.
        if (256 == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                if (!mIsOverseas)
                {
                    popAdjustTraffic();
                } else
                {
                    finish();
                }
            } else
            {
                finish();
            }
        }
    }

    private void popTrafficSettings()
    {
        Intent intent = new Intent(this, TrafficSettingsActivity.class);
        intent.putExtra("com.evteria.miui.networkassistant.ui.settings.TrafficSettingsActivity.traffic_settings_init",
                true);
        // This activity stays open while traffic settings runs so that onActivityResult can
        // continue the flow.
        startActivityForResult(intent, 256);
    }

    private void popAdjustTraffic()
    {
        Intent intent = new Intent(this, AdjustTrafficPage.class);
        intent.putExtra("com.evteria.miui.networkassistant.from_main", false);
        startActivity(intent);
        // Finishing right after starting the page means going back from it does not return to this
        // activity.
        finish();
    }
}
