/*
 * A settings screen for correcting mobile data usage. initData resolves the user's province, city,
 * carrier and brand from mGlobalConfig, trying keys prefixed with the active subscriber id before
 * the unprefixed ones. createPreferenceHierarchy then builds the entries from those values and the
 * lookup maps held by mTrafficCorrection. Clicks open the carrier or custom-SMS activities, whose
 * results come back through onActivityResult, or start a correction whose progress arrives in
 * onTrafficCorrected and is polled by updateAdjustTimeSummary. SMS templates are refreshed in an
 * AsyncTask, and the auto-adjust choice is kept in memory until saveConfig writes it on pause or
 * finish.
 */
package com.evteria.miui.networkassistant.ui.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.wali.zft.plugin;

import com.miui.networkassistant.traffic.ITrafficCorrection;
import com.miui.networkassistant.traffic.TrafficControlManager;
import com.evteria.miui.networkassistant.MainHandler;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.asyn.AutoAsyncManager;
import com.evteria.miui.networkassistant.dasyn.InitAutoCarrierTask;
import com.evteria.miui.networkassistant.data.CustomAdjustSettings;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.utils.WLDateUtils;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

import java.util.Locale;
import java.util.Map;

/**
 * ClassName:AdjustTrafficPage <br/>
 * Function: 校正流量界面<br/>
 */
public class AdjustTrafficPage extends BasePreferences
		implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
		ITrafficCorrection.TrafficCorrectionListener {

	/**
	 * Each preference is created in createPreferenceHierarchy, and onPreferenceClick tells them
	 * apart by reference identity.
	 */
	private PreferenceScreen mPrefCarrier;
	private PreferenceScreen mPrefManualAdjust;
	private PreferenceScreen mPrefCarrierAdjust;
	private CheckBoxPreference mPrefAutoAdjust;
    private PreferenceScreen mPrefSmsTemplateUpdate;
    private PreferenceScreen mPrefCustomAdjustSettings;
    
    /**
     * Sets the template entry's summary and returns true only when a province is known and a
     * stored update timestamp exists. When mPid is -1 the timestamp is not read at all and the
     * summary shows unknown.
     */
    private boolean smsTemplateUpdateTime() {
        boolean haveNotUpdate = false;
        String prefix = getString(R.string.sms_template_updated_label);
        if (mPid != -1) {
            // A value of -1 means no template update has ever succeeded, because onPostExecute
            // stores the time only on success.
            long lastUpdateTime = mGlobalConfig.getLong("sms_tmp_updt", -1);
            if (-1 == lastUpdateTime) {
                mPrefSmsTemplateUpdate.setSummary(prefix + getString(R.string.unknown));
                haveNotUpdate = false;
            }
            else {
                mPrefSmsTemplateUpdate.setSummary(prefix + WLDateUtils.smsTemplateUpdateTime(lastUpdateTime));
                haveNotUpdate = true;
            }
        }
        else {
            mPrefSmsTemplateUpdate.setSummary(prefix + getString(R.string.unknown));
        }
        return haveNotUpdate;
    }
    
    /**
     * Holds the last result of smsTemplateUpdateTime; onTrafficCorrected re-reads the timestamp
     * only while this is still false.
     */
    private boolean mSmsTmplUpdateTime;
	private String mCarrierTag;
	private String mBrandId;
	private ProgressDialog mDialog;
	
	/**
	 * Filled by initData from mTrafficCorrection and emptied in onDestroy. Carrier and brand maps
	 * are keyed by the tags "CMCC", "UNICOM" and "TELECOM", while the province and city maps are
	 * keyed by integer id.
	 */
	private Map<String, String> mCarriers;
	private Map<String, String> mCmccBrands;
	private Map<String, String> mUnicomBrands;
	private Map<String, String> mTelecomBrands;
	private Map<Integer, String> mProvinces;
	private Map<Integer, String> mCities;
	/**
	 * For mPid, mCarrierId and mCityId, -1 means not set, as the constructor initialises them.
	 */
	private int mPid;
	private int mCarrierId;
	private int mCityId;
	/**
	 * True when no city was stored; mCityId then holds only the first city of the list as a
	 * placeholder so that map lookups still return a name.
	 */
	private boolean mNoCity;
	private boolean mAutoAdjust;
	private boolean mFromMain;
	private boolean mChsLang;
	
	public AdjustTrafficPage() {
        mPid = -1;
        mCarrierId = -1;
        mCityId = -1;
    }

	/**
	 * The fields are static, so the values are shared by every instance; they are what
	 * ManualAdjustDialog receives when the manual entry is clicked.
	 */
	public static void setThisMonthUsedTraffic(long _this_month_real_traffic,
			long _this_month_used_traffic) {
		sThisMonthRealTraffic = _this_month_real_traffic;
		sThisMonthUsedTraffic = _this_month_used_traffic;
	}
	
	ITrafficCorrection mTrafficCorrection;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so it is already set if the base class runs initData
		// during that call, because initData calls it without a null check.
		mTrafficCorrection = TrafficControlManager
				.getTrafficCorrectionInstance(getApplicationContext());
		// Without the extra this defaults to true, which adds the manual adjust entry.
		mFromMain = getIntent().getBooleanExtra("com.evteria.miui.networkassistant.from_main",
				true);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The removal matches the token this that updateAdjustTimeSummary passes to postAtTime, which
	 * stops the 30-second re-check chain.
	 */
	protected void onPause() {
		super.onPause();
		saveConfig();
		// onResume starts the polling again.
		MainHandler.getInstance().removeCallbacksAndMessages(this);
	}
	
	@Override
	public void finish() {
		// saveConfig writes only when the value differs from the stored one, so running it again
		// here after onPause does no extra write.
		saveConfig();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Drops the lookup maps and closes any template progress dialog; exceptions thrown while
		// dismissing are swallowed.
		super.onDestroy();
		if (mProvinces != null) {
			mProvinces.clear();
			mProvinces = null;
		}
		if (mCities != null) {
			mCities.clear();
			mCities = null;
		}
		if (null != mCarriers) {
			mCarriers.clear();
			mCarriers = null;
		}
		if (null != mCmccBrands) {
			mCmccBrands.clear();
			mCmccBrands = null;
		}
		if (null != mUnicomBrands) {
			mUnicomBrands.clear();
			mUnicomBrands = null;
		}
		if (null != mTelecomBrands) {
			mTelecomBrands.clear();
			mTelecomBrands = null;
		}
		try {
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mDialog = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mTrafficCorrection != null) {
			mTrafficCorrection.deRegisterListener(this);
		}
	}

	/**
	 * Registration here is paired with deRegisterListener in onStop.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mTrafficCorrection != null) {
			mTrafficCorrection.registerListener(this);
		}
		// Passing true starts the periodic re-check if a correction is still running when the page
		// becomes visible.
		updateAdjustTimeSummary(true);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected PreferenceScreen createPreferenceHierarchy() {
		// A null province map means initData got no location data, so the page shows a toast,
		// finishes and returns no hierarchy. This method depends on initData having run first.
		PreferenceScreen root = null;
		if (mProvinces == null) {
			Toast.makeText(this, R.string.adjust_module_miss,
					Toast.LENGTH_SHORT).show();
			finish();
			return root;
		}
		
		PreferenceManager prefManager = getPreferenceManager();
		root = prefManager.createPreferenceScreen(this);
		PreferenceCategory adjustPrefCat = new PreferenceCategory(this);
		adjustPrefCat.setTitle(R.string.pref_category_adjust_traffic);
		root.addPreference(adjustPrefCat);
		if (mFromMain) {
			mPrefManualAdjust = prefManager.createPreferenceScreen(this);
			mPrefManualAdjust.setTitle(R.string.adjust_traffic_manual_adjust);
			mPrefManualAdjust.setOnPreferenceClickListener(this);
			adjustPrefCat.addPreference(mPrefManualAdjust);
		}
		mPrefCarrierAdjust = prefManager.createPreferenceScreen(this);
		mPrefCarrierAdjust.setTitle(R.string.adjust_traffic_carrier_adjust);
		mPrefCarrierAdjust.setOnPreferenceClickListener(this);
		adjustPrefCat.addPreference(mPrefCarrierAdjust);

		PreferenceCategory carrierPrefCat = new PreferenceCategory(this);
		carrierPrefCat.setTitle(R.string.adjust_traffic_relate_settings);
		root.addPreference(carrierPrefCat);

		mPrefCarrier = prefManager.createPreferenceScreen(this);
		mPrefCarrier.setTitle(R.string.adjust_traffic_carrier_settings_title);
		// With no province or only a placeholder city, the carrier entry shows unknown location
		// instead of names.
		if ((-1 == mPid) || mNoCity) {
			mPrefCarrier.setSummary(R.string.unknown_location);
		} else {
			// The carrier tag wins and the numeric id is the fallback. For example, a null tag
			// with id 1 selects the UNICOM branch with a Unicom brand name, and any other id uses
			// the three-argument format that has no brand.
			if ("CMCC".equals(mCarrierTag) || (mCarrierId == 0)) {
				mPrefCarrier.setSummary(getString(
						R.string.carrier_cmcc,
						mProvinces.get(mPid),
						mCities.get(mCityId),
						mCarriers.get("CMCC"),
						mCmccBrands.get(mBrandId)));
			} else if ("UNICOM".equals(mCarrierTag) || (1 == mCarrierId)) {
				mPrefCarrier.setSummary(getString(
						R.string.carrier_cmcc,
						mProvinces.get(mPid),
						mCities.get(mCityId),
						mCarriers.get("UNICOM"),
						mUnicomBrands.get(mBrandId)));
			} else {
				mPrefCarrier.setSummary(getString(
						R.string.carrier_none_cmcc,
						mProvinces.get(mPid),
						mCities.get(mCityId),
						mCarriers.get("TELECOM")));
			}
		}
		mPrefCarrier.setOnPreferenceClickListener(this);
		carrierPrefCat.addPreference(mPrefCarrier);

		mPrefAutoAdjust = new CheckBoxPreference(this);
		mPrefAutoAdjust.setTitle(R.string.adjust_traffic_auto_adjust_title);
		mPrefAutoAdjust.setOnPreferenceChangeListener(this);
		mPrefAutoAdjust.setOnPreferenceClickListener(this);
		carrierPrefCat.addPreference(mPrefAutoAdjust);

		// Auto adjust is shown unchecked when neither a carrier tag nor an id is known, but that
		// case is not persisted.
		mAutoAdjust = mGlobalConfig.getBoolean(
				"auto_adjust", false);
		if (((null == mCarrierTag) && (-1 == mCarrierId))) {
			mAutoAdjust = false;
			mPrefAutoAdjust.setChecked(false);
		} else {
			mPrefAutoAdjust.setChecked(mAutoAdjust);
		}
		// A placeholder city cannot keep auto adjust on, so the stored flag is turned off and
		// saved at once.
		if (mNoCity && mAutoAdjust) {
			mAutoAdjust = false;
			mPrefAutoAdjust.setChecked(false);
			mGlobalConfig.Set("auto_adjust",
					"" + mAutoAdjust);
			mGlobalConfig.SaveNow();
		}

		if (mAutoAdjust) {
			mPrefAutoAdjust.setSummary(R.string.adjust_traffic_auto_adjust_open_hint);
		} else {
			mPrefAutoAdjust.setSummary(R.string.adjust_traffic_auto_adjust_hint);
		}

		mPrefCustomAdjustSettings = prefManager.createPreferenceScreen(this);
		mPrefCustomAdjustSettings.setTitle(R.string.custom_adjust_title);
		mPrefCustomAdjustSettings.setOnPreferenceClickListener(this);
		carrierPrefCat.addPreference(mPrefCustomAdjustSettings);
		referCustomAdjust();

		PreferenceCategory updatePrefCat = new PreferenceCategory(this);
		updatePrefCat.setTitle(R.string.adjust_traffic_update);
		root.addPreference(updatePrefCat);

		mPrefSmsTemplateUpdate = prefManager.createPreferenceScreen(this);
		mPrefSmsTemplateUpdate.setTitle(R.string.adjust_traffic_sms_template_update);
		mSmsTmplUpdateTime = smsTemplateUpdateTime();
		mPrefSmsTemplateUpdate.setOnPreferenceClickListener(this);
		updatePrefCat.addPreference(mPrefSmsTemplateUpdate);
		return root;
	}
	
	/**
	 * Returning false rejects the checkbox change when the location is incomplete;
	 * onPreferenceClick then opens the carrier screen for the same case. Accepted changes only
	 * update mAutoAdjust, which saveConfig persists later.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.equals(mPrefAutoAdjust)) {
			if ((-1 == mPid) || mNoCity) {
				return false; // 未设置运营商，不支持自动校正
			}
			mAutoAdjust = (Boolean) newValue;
			if (mAutoAdjust) {
				Toast.makeText(this, R.string.adjust_traffic_auto_adjust_open_hint,
						Toast.LENGTH_SHORT).show();
				mPrefAutoAdjust.setSummary(R.string.adjust_traffic_auto_adjust_open_hint);
			} else {
				mPrefAutoAdjust.setSummary(R.string.adjust_traffic_auto_adjust_hint);
			}
		}
		return true;
	}

	public boolean onPreferenceClick(Preference preference) {
		if (mPrefManualAdjust == preference) {
			new ManualAdjustDialog(this,
					sThisMonthRealTraffic, sThisMonthUsedTraffic, mManualAdjustListener);
		} else if (mPrefCarrier == preference) {
			popupCarrierDialog();
		} else if (mPrefCarrierAdjust == preference) {
			if ((-1 == mPid) || mNoCity) {
				popupCarrierDialog();
			} else {
				// A pending config is pushed before the correction starts. startCorrection
				// returning false leaves the summary as it was, and passing false to
				// updateAdjustTimeSummary starts no polling.
				checkNeedConfig();
				if (mTrafficCorrection.startCorrection(false)) {
					mPrefCarrierAdjust.setSummary(R.string.adjust_traffic_carrier_adjusting);
					Toast.makeText(this, R.string.sync_traffic_ing,
							Toast.LENGTH_SHORT).show();
					updateAdjustTimeSummary(false);
				}
			}
		} else if (mPrefAutoAdjust == preference) {
			if ((-1 == mPid) || mNoCity) {
				popupCarrierDialog();
			}
		} else if (mPrefSmsTemplateUpdate == preference) {
            // Unlike the other entries, only mNoCity is checked here and not mPid.
            if (mNoCity) {
                popupCarrierDialog();
            }
            else {
                updateSmsTemplate();
            }
        } else if (mPrefCustomAdjustSettings == preference) {
			popupCustomAdjustSettings();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The two request codes match those sent by popupCarrierDialog and
		// popupCustomAdjustSettings; results other than RESULT_OK are ignored.
		if (257 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				refreshCarrier(data);
			}
		} else if (260 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				referCustomAdjust();
			}
		}
	}

	/**
	 * Missing pid or city extras keep the current values, and cities are reloaded only when the
	 * province changes. Tag and brand are taken as given, so an empty tag skips everything below
	 * although pid and city were already updated.
	 */
	private void refreshCarrier(Intent data) {
		int pid = data.getIntExtra("com.evteria.miui.networkassistant.pid", mPid);
		if (pid != mPid) {
			mPid = pid;
			mCities = mTrafficCorrection.getCities(mPid);
		}
		mCityId = data.getIntExtra("com.evteria.miui.networkassistant.city_id", mCityId);
		mCarrierTag = data.getStringExtra("com.evteria.miui.networkassistant.carrier_tag");
		mBrandId = data.getStringExtra("com.evteria.miui.networkassistant.brand_id");
		if (!TextUtils.isEmpty(mCarrierTag)) {
			// Only the tag decides the format here, with no fallback to mCarrierId.
			if ("CMCC".equals(mCarrierTag)) {
				mPrefCarrier.setSummary(getString(R.string.carrier_cmcc,
						mProvinces.get(mPid),
						mCities.get(mCityId),
						mCarriers.get(mCarrierTag),
						mCmccBrands.get(mBrandId)));
			} else if ("UNICOM".equals(mCarrierTag)) {
				mPrefCarrier.setSummary(getString(R.string.carrier_cmcc,
						mProvinces.get(mPid),
						mCities.get(mCityId),
						mCarriers.get(mCarrierTag),
						mUnicomBrands.get(mBrandId)));
			} else {
				mPrefCarrier.setSummary(getString(R.string.carrier_none_cmcc,
						mProvinces.get(mPid),
						mCities.get(mCityId),
						mCarriers.get(mCarrierTag)));
			}
			
			// 如果有地址，就不是去设置地址的
			if (mNoCity) {
				mNoCity = false;
			}

			// Choosing a carrier turns auto adjust on in memory; saveConfig stores it when the
			// page pauses or finishes.
			if (!mAutoAdjust) {
				mAutoAdjust = true;
				mPrefAutoAdjust.setChecked(mAutoAdjust);
				Toast.makeText(this, R.string.adjust_traffic_auto_adjust_open_hint,
						Toast.LENGTH_SHORT).show();
				mPrefAutoAdjust.setSummary(R.string.adjust_traffic_auto_adjust_open_hint);
			}

			// The plugin flag is set to true here, and a successful template update sets it back
			// to false.
			plugin.getInstance().updateImsiChanged(true);
			if (mTrafficCorrection.startCorrection(false)) {
				mPrefCarrierAdjust.setSummary(R.string.adjust_traffic_carrier_adjusting);
				Toast.makeText(this, R.string.sync_traffic_ing,
						Toast.LENGTH_LONG).show();
				updateAdjustTimeSummary(false);
			}
		}
	}

	/**
	 * Looks up the custom settings for the active subscriber. A valid set fills the summary; an
	 * invalid set with all three fields empty blanks it; a partly filled set still shows whatever
	 * is stored, in the same format.
	 */
	private void referCustomAdjust() {
		CustomAdjustSettings settings = new CustomAdjustSettings(
				WLTelephonyUtils.getActiveSubscriberId(this));
		if (settings.isValid()) {
			mPrefCustomAdjustSettings.setSummary(getString(
					R.string.custom_adjust_summary,
					settings.senderPort(),
					settings.senderCommand(),
					settings.receiverPort()));
		} else {
			String port = settings.senderPort();
			String cmd = settings.senderCommand();
			String receiver_number = settings.receiverPort();
			if (TextUtils.isEmpty(port) && TextUtils.isEmpty(cmd)
					&& TextUtils.isEmpty(receiver_number)) {
				mPrefCustomAdjustSettings.setSummary("");
			} else {
				mPrefCustomAdjustSettings.setSummary(getString(R.string.custom_adjust_summary,
						port, cmd, receiver_number));
			}
		}
	}
	
	private void popupCarrierDialog() {
		// Request code 257 is handled by refreshCarrier in onActivityResult.
		Intent intent = new Intent(this, CarrierSettingsActivity.class);
		startActivityForResult(intent, 257);
	}

	private void popupCustomAdjustSettings() {
		Intent intent = new Intent(this, CustomAdjustSettingsActivity.class);
		startActivityForResult(intent,
				260);
	}
	
	/**
	 * While a correction is running, this shows the adjusting text and, when forceQueryTraffic is
	 * true, posts itself again every 30 seconds under token this until the correction finishes or
	 * onPause removes it. After the correction, the adjust time comes from the secure setting only
	 * when a province is known, otherwise -1, and an empty formatted result leaves the old
	 * summary.
	 */
	private void updateAdjustTimeSummary(boolean forceQueryTraffic) {
		if (!mTrafficCorrection.isFinished()) {
			mPrefCarrierAdjust.setSummary(R.string.adjust_traffic_carrier_adjusting);
			if (forceQueryTraffic) {
				MainHandler.getInstance().postAtTime(new Runnable() {
					public void run() {
						if (AdjustTrafficPage.this != null) {
							updateAdjustTimeSummary(true);
						}
					}
				}, this, SystemClock.uptimeMillis() + 30000L);
			}
			return;
		}
		long validTime = -1;
		if (mPid != -1) {
			validTime = Settings.Secure.getLong(getContentResolver(),
					"data_usage_adjusting_time", 0);
		}
		final String summary = WLDateUtils.adjustStatus(this, validTime);
		if (!TextUtils.isEmpty(summary)) {
			mPrefCarrierAdjust.setSummary(summary);
		}
	}
	
	/**
	 * After a manual adjustment the summary is refreshed once, with no polling.
	 */
	private ManualAdjustDialog.ManualAdjustListener mManualAdjustListener = new ManualAdjustDialog.ManualAdjustListener() {
		public void updateManualAdjust() {
			updateAdjustTimeSummary(false);
		}
	};

	/**
	 * The per-subscriber keys are built as the subscriber id, an underscore and a suffix, for
	 * example "<id>_prov_id" and "<id>_city_id". The unprefixed keys are used only if those yield
	 * no province.
	 */
	@Override
	protected void initData() {
		Locale locale = getResources().getConfiguration().locale;
		mChsLang = locale.equals(Locale.CHINA);
		mCarriers = mTrafficCorrection.getOperators();
		mCmccBrands = mTrafficCorrection.getBrands("CMCC");
		mUnicomBrands = mTrafficCorrection.getBrands("UNICOM");
		mTelecomBrands = mTrafficCorrection.getBrands("TELECOM");
		mProvinces = mTrafficCorrection.getAllProvinces();
		if (null != mProvinces) {
			boolean configChanged = false;
			String imsi = WLTelephonyUtils.getActiveSubscriberId(this);
			if ((null != imsi) && (imsi.trim().length() > 0)) {
				StringBuilder prefBuf = new StringBuilder(32);
				prefBuf.append(imsi);
				prefBuf.append('_');
				prefBuf.append("prov_id");
				mPid = mGlobalConfig.getInt(prefBuf.toString(), -1);
				prefBuf.delete(0, prefBuf.length());
				prefBuf.append(imsi);
				prefBuf.append('_');
				prefBuf.append("city_id");
				mCityId = mGlobalConfig.getInt(prefBuf.toString(), -1);
				// For a special region with no stored city, the province id doubles as the city id
				// and is written back.
				if (mPid != -1 && -1 == mCityId
						&& WLUtils.isSpecialRegion(mPid)) {
					mCityId = mPid;
					mGlobalConfig.Set(prefBuf.toString(), "" + mCityId);
					configChanged = true;
				}

				prefBuf.delete(0, prefBuf.length());
				prefBuf.append(imsi);
				prefBuf.append('_');
				prefBuf.append("carrier_TAG");
				mCarrierTag = mGlobalConfig.Get(prefBuf.toString()); // carrier
																		// tag

				if ((null == mCarrierTag) && (-1 != mPid)) {
					String CTAG = prefBuf.toString();
					prefBuf.delete(0, prefBuf.length());
					prefBuf.append(imsi);
					prefBuf.append('_');
					prefBuf.append("carrier_id");
					mCarrierId = mGlobalConfig.getInt(prefBuf.toString(), -1);
					if (-1 != mCarrierId) {
						mCarrierTag = WLUtils.getCarrierTag(mCarrierId);
						mGlobalConfig.Set(CTAG, mCarrierTag);
						configChanged = true;
					}
				}
				prefBuf.delete(0, prefBuf.length());
				prefBuf.append(imsi);
				prefBuf.append('_');
				prefBuf.append("brand_id");
				mBrandId = mGlobalConfig.Get(prefBuf.toString());
			}
			// This also covers a missing or blank subscriber id, since mPid is then still -1.
			if (-1 == mPid) {
				mPid = mGlobalConfig.getInt("prov_id", -1);
				mCityId = mGlobalConfig.getInt("city_id", -1);
				if (mPid != -1 && -1 == mCityId
						&& WLUtils.isSpecialRegion(mPid)) {
					mCityId = mPid;
					mGlobalConfig.Set("city_id", "" + mCityId);
					configChanged = true;
				}
				mCarrierTag = mGlobalConfig.Get("carrier_TAG");
				if ((null == mCarrierTag) && (-1 != mPid)) {
					mCarrierId = mGlobalConfig.getInt("carrier_id",
							-1);
					if (-1 != mCarrierId) {
						mCarrierTag = WLUtils.getCarrierTag(mCarrierId);
						configChanged = true;
						mGlobalConfig.Set("carrier_TAG", mCarrierTag);
					}
				}
				// As a last resort the carrier id comes from telephony, and it is not saved.
				if ((-1 == mCarrierId) && (null == mCarrierTag)) {
					mCarrierId = WLTelephonyUtils.getOperator(this);
				}
				mBrandId = mGlobalConfig.Get("brand_id");
			}
			// Any rewritten value is saved before InitAutoCarrierTask runs.
			if (configChanged) {
				mGlobalConfig.SaveNow();
				new InitAutoCarrierTask().execute(getApplicationContext());
			}
			// With no province, the cities of the first province in map iteration order fill the
			// placeholder lists.
			if (-1 == mPid) {
				mCities = mTrafficCorrection.getCities(mProvinces.keySet()
						.iterator().next());
			} else {
				mCities = mTrafficCorrection.getCities(mPid);
			}
			// The first city key becomes a placeholder, and mNoCity records that it was not
			// chosen.
			if (-1 == mCityId) {
				mNoCity = true;
				mCityId = (Integer) mCities.keySet().toArray()[0];
			} else {
				mNoCity = false;
			}
			
			// Templates that were never updated are fetched silently, without the progress dialog
			// or the success toast.
			if (mGlobalConfig.getLong("sms_tmp_updt", -1) == -1) {
				updateSmsTemplateInBackground();
			}
		}
	}
	
	/**
	 * Set only by updateSmsTemplateInBackground and cleared after each run finishes, whatever its
	 * result.
	 */
	private boolean mIsBackgroundUpdateTemplate = false;
	
	private void updateSmsTemplate() {
		AsyncTask<Void, Void, Integer> as = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (!mIsBackgroundUpdateTemplate) {
					mDialog = ProgressDialog.show(AdjustTrafficPage.this, null,
							getResources().getString(R.string.updating));
					mDialog.show();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
			    // Result codes: 1024 means no connectivity service or no active network, 0 means
			    // success, and -1 means the update returned false or threw.
			    ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			    if (null == connManager) {
			        return 1024;
			    }
			    NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			    if (null == netInfo) {
			        return 1024;
			    }
				int result = -1;
				try {
					// The ids are passed as decimal strings, so an unset city is sent as "-1".
					if (mTrafficCorrection.updateSMSTemplate(String
							.valueOf(mPid), String.valueOf(mCityId),
							mCarrierTag, mBrandId)) {
						plugin.getInstance().updateImsiChanged(false);
						result = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				try {
					if (mDialog != null) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
						mDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (AdjustTrafficPage.this != null) {
					if (result == 0) {
						if (!mIsBackgroundUpdateTemplate) {
							Toast.makeText(AdjustTrafficPage.this, R.string.update_success, Toast.LENGTH_SHORT).show();
						}
						// The time is stored as a millisecond string and read back with getLong,
						// and the summary is refreshed from it at once.
						mGlobalConfig.Set("sms_tmp_updt", "" + System.currentTimeMillis());
						mGlobalConfig.SaveNow();
				        mSmsTmplUpdateTime = smsTemplateUpdateTime();
					} else if (1024 == result) {
						Toast.makeText(AdjustTrafficPage.this, R.string.update_no_network, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AdjustTrafficPage.this, R.string.update_fail, Toast.LENGTH_SHORT).show();
					}
				}
				// Failure toasts still appear in background mode; only the dialog and the success
				// toast are suppressed.
				mIsBackgroundUpdateTemplate = false;
			}
		};
		as.execute();
	}

	/**
	 * Acts on the flag set by setNextTimeConfig. The config is pushed only if a province is known
	 * and no correction is running, but the flag is cleared in every case.
	 */
	private void checkNeedConfig() {
		boolean need_reconfig = mGlobalConfig.getBoolean(
				"traffic_correction_need_set_config", false);
		if (need_reconfig) {
			// LRL平台设置config
			if ((-1 != mPid) && mTrafficCorrection.isFinished()) {
				mTrafficCorrection.saveConfig(new ITrafficCorrection.TrafficConfig(String.valueOf(mPid),
						String.valueOf(mCityId), mCarrierTag, mBrandId));
				Log.i(TAG, "LRL imsi change, set config");
			}

			mGlobalConfig.Set("traffic_correction_need_set_config",
					String.valueOf(false));
			mGlobalConfig.SaveNow();
		}
	}

	private void setNextTimeConfig() {
		mGlobalConfig.Set("traffic_correction_need_set_config",
				String.valueOf(true));
		mGlobalConfig.SaveNow();
	}

    /**
     * Compares the in-memory choice with the stored one; only a difference triggers a save and a
     * rescheduling through AutoAsyncManager.
     */
    private void saveConfig() {
        boolean needRequestAgain = false;
        boolean auto_adjust = mGlobalConfig
                .getBoolean("auto_adjust",
                        false);
        if (mAutoAdjust != auto_adjust) {
            needRequestAgain = true;
            mGlobalConfig.Set("auto_adjust",
                    "" + mAutoAdjust);
        }
        if (needRequestAgain) {
            mGlobalConfig.SaveNow();
            AutoAsyncManager autoAsyncManager = new AutoAsyncManager(this);
            autoAsyncManager.update_auto_asyn();
        }
    }

	private static final String TAG = "AdjustTraffic";

	private void updateSmsTemplateInBackground() {
		mIsBackgroundUpdateTemplate = true;
		updateSmsTemplate();
	}
	
	@Override
	public void onTrafficCorrected(ITrafficCorrection.TrafficUsedStatus tus) {
		boolean isCorrected = false;
		switch (tus.getReturnCode()) {
		case 0:
		{
			MainHandler.getInstance().postDelayed(
					new Runnable() {
						public void run() {
							if (AdjustTrafficPage.this != null) {
								updateAdjustTimeSummary(false);
								if (!mSmsTmplUpdateTime) {
								    mSmsTmplUpdateTime = smsTemplateUpdateTime();
								}
							}
						}
					}, 1000L);
			Log.i("AdjustTrafficPage", String.format("SMS update time: %d", 
                    mGlobalConfig.getLong("sms_tmp_updt", -1)));
			if (mGlobalConfig.getLong("sms_tmp_updt", -1) == -1) {
			    updateSmsTemplateInBackground();
            }
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 10: {
			isCorrected = true;
			break;
		}
		case 5: {
			isCorrected = true;
			setNextTimeConfig();
			break;
		}
		}
		if (isCorrected) {
			// Both the summary refresh and the toast run through MainHandler rather than on the
			// calling thread.
			MainHandler.getInstance().post(new Runnable() {
				@Override
				public void run() {
					if (AdjustTrafficPage.this != null) {
						updateAdjustTimeSummary(false);
						Toast.makeText(AdjustTrafficPage.this,
								R.string.adjust_no_network_update_data_fail,
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

}
