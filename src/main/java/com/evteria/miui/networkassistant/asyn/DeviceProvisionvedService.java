/*
 * Waits on its own HandlerThread for the device to become provisioned, then runs
 * BootReceiver.imsiChange and stops itself. onCreate starts the thread, registers one
 * ContentObserver for all secure settings and for the global device-provisioned setting, and
 * queues an immediate check. Each settings change re-queues the check 1.5 seconds later and drops
 * any pending one. When WLUtils.deviceIsProvisioned reports true, imsiChange runs three seconds
 * later through MainHandler, followed by stopSelf; onDestroy unregisters the observer, clears
 * queued checks and quits the thread.
 */
package com.evteria.miui.networkassistant.asyn;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import com.evteria.miui.networkassistant.MainHandler;
import com.evteria.miui.networkassistant.utils.WLUtils;

public class DeviceProvisionvedService extends Service
{
    private Handler sync_handler = null;
    /**
     * Created with the service instance but started only in onCreate, before the handler needs its
     * looper.
     */
    private HandlerThread handlerThread = new HandlerThread("DeviceProvisionvedService");
    private ContentObserver mContentObserver;
    private static final int MESSAGE_WHAT_OBSERVER_DEVICE_PROVISIONED = 256;
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handlerThread.start();
        sync_handler = new Handler(handlerThread.getLooper(), handler_callback);
        // Passing sync_handler makes onChange run on the worker thread rather than the main
        // thread.
        mContentObserver = new ContentObserver(sync_handler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                // onDestroy sets the handler to null, so a late change notification is ignored.
                if(sync_handler != null)
                {
                    // Debounces bursts: changes at 0, 0.5 and 1.0 s leave a single check at 2.5 s.
                    sync_handler.removeMessages(MESSAGE_WHAT_OBSERVER_DEVICE_PROVISIONED);
                    sync_handler.sendEmptyMessageDelayed(MESSAGE_WHAT_OBSERVER_DEVICE_PROVISIONED,1500);
                }
            }
        };
        // Descendant notifications are on, so a change to any row under Settings.Secure triggers a
        // check.
        getContentResolver().registerContentObserver(
                Settings.Secure.CONTENT_URI, true, mContentObserver);
        // Since API 17 the setting lives in Settings.Global, which announces its own address.
        getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, mContentObserver);
        // One check now catches a change made before the observers were registered.
        sync_handler.sendEmptyMessage(MESSAGE_WHAT_OBSERVER_DEVICE_PROVISIONED);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(mContentObserver != null)
        {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        if(sync_handler != null)
        {
            // Removing the queued check keeps it from running after the observer is gone.
            sync_handler.removeMessages(MESSAGE_WHAT_OBSERVER_DEVICE_PROVISIONED);
            sync_handler = null;
        }
        mContentObserver = null;
        if(handlerThread != null)
        {
            // quit stops the looper and discards messages still queued.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    private Handler.Callback handler_callback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            boolean handle = true;
            switch (msg.what)
            {
                case MESSAGE_WHAT_OBSERVER_DEVICE_PROVISIONED:
                    // If the device is not yet provisioned, nothing happens and the next settings
                    // change triggers another check.
                    if(WLUtils.deviceIsProvisioned(DeviceProvisionvedService.this))
                    {
                        //deviceIsProvisioned=1后,延迟进行imsi判断
                        Runnable r = new Runnable()
                        {
                            public void run() {
                                BootReceiver.imsiChange(DeviceProvisionvedService.this.getApplicationContext());
                                // Stopping only after imsiChange keeps the observers alive until
                                // that work has run.
                                DeviceProvisionvedService.this.stopSelf();
                            }
                        };
                        MainHandler.getInstance().postDelayed(r,3000);
                    }
                    break;
                default:
                    handle = false;
                    break;
            }
            // Returning false for other message codes lets the Handler handle them itself.
            return handle;
        }
    };
}
