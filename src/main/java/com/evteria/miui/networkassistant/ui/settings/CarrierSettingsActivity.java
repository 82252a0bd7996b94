/*
 * Lets the user pick province, city, carrier and brand for traffic correction through four
 * spinners, loads the current choice from mGlobalConfig and writes it back when Done is pressed.
 * onCreate must get mTrafficCorrection first, since initData fills the maps and arrays from it and
 * createViews builds spinner adapters from those arrays. Stored values live under keys prefixed by
 * the active subscriber id, with unprefixed keys read as a fallback. Spinner positions become ids
 * again by walking a map's keySet, which only lines up because each spinner array is built from
 * values() of that same map, in the same iteration order.
 */
package com.evteria.miui.networkassistant.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miui.networkassistant.traffic.ITrafficCorrection;
import com.miui.networkassistant.traffic.TrafficControlManager;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.dasyn.InitAutoCarrierTask;
import com.evteria.miui.networkassistant.ui.BaseActivity;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CarrierSettingsActivity extends BaseActivity {

    /**
     * Province id; -1 means none chosen or stored.
     */
    private int mPid = -1;

    /**
     * Province spinner position last handled by its listener, so reselecting the same row does not
     * reload cities; -1 makes the first selection event reload them.
     */
    private int mPidIndex;

    /**
     * Carrier index that doubles as the carrier spinner position: 0 selects the CMCC brands, 1
     * UNICOM and anything higher TELECOM. It stays -1 until a stored carrier_id, the telephony
     * operator or the stored tag resolves it.
     */
    private int mCarrierId = -1;

    /**
     * City id; -1 when nothing is stored, which initData replaces with the first city of the
     * province.
     */
    private int mCityId = -1;

    /**
     * Brand key from the chosen carrier's brand map; here it only drives row preselection, since
     * saveConfig derives it again from the brand spinner.
     */
    private String mBrandId;

    /**
     * Key into mCarriers naming the carrier; null when no tag was stored or derivable.
     */
    private String mCarrierTag;

    /**
     * Province id to display name; its key order defines the spinner rows.
     */
    private Map<Integer, String> mProvinces;

    /**
     * Names from mProvinces.values(); row i pairs with the i-th key.
     */
    private String[] mProvinceArr;

    /**
     * Cities of the current province; fillCities leaves it untouched, so saveConfig reloads it.
     */
    private Map<Integer, String> mCities;

    private String[] mCityArr;

    /**
     * Carrier tag to display name, loaded once in initData.
     */
    private Map<String, String> mCarriers;

    private String[] mCarrierArr;

    /**
     * One brand map per carrier, fetched with the "CMCC", "UNICOM" and "TELECOM" keys and chosen
     * by carrier index.
     */
    private Map<String, String> mCmccBrands;

    private Map<String, String> mUnicomBrands;

    private Map<String, String> mTelecomBrands;

    private String[] mBrandArr;

    private Spinner mLocationSpinner;

    private Spinner mCitySpinner;

    private Spinner mCarrierSpinner;

    private Spinner mBrandSpinner;

    /**
     * True when no city id was stored and initData defaulted it, so saveConfig writes the city key
     * whatever the comparison gives.
     */
    private boolean mNoCity;

    /**
     * True when the configured locale equals Locale.CHINA; set only in initData.
     */
    private boolean mChsLang;

    /**
     * Brand label, hidden together with the brand spinner when a carrier past index 1 is selected.
     */
    private TextView mBrandTitle;

    /**
     * Supplies provinces, cities, operators and brands, and receives the final TrafficConfig.
     */
    ITrafficCorrection mTrafficCorrection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before initData, which reads every list from it.
        mTrafficCorrection = TrafficControlManager.getTrafficCorrectionInstance(getApplicationContext());
        initData();
        // initData must run first because createViews builds its adapters from the arrays initData
        // fills.
        setContentView(createViews());
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        // Replaces the standard action bar with a layout whose button1 cancels and button2
        // confirms; each view is null-checked so a missing one is simply skipped.
        getActionBar().setCustomView(R.layout.action_bar_done_cancel);
        View customActionBar = getActionBar().getCustomView();
        TextView title = (TextView) customActionBar.findViewById(android.R.id.title);
        if (null != title) {
            title.setText(R.string.carrier_query_number_title);
        }
        Button cancel = (Button) customActionBar.findViewById(android.R.id.button1);
        if (null != cancel) {
            cancel.setOnClickListener(mCancelOnClickListener);
        }
        Button done = (Button) customActionBar.findViewById(android.R.id.button2);
        if (null != done) {
            done.setText(R.string.text_done);
            done.setOnClickListener(mDoneOnClickListener);
        }
    }

    /**
     * Leaves without setting a result, so the caller gets the Activity default RESULT_CANCELED and
     * nothing is persisted.
     */
    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Persists the selection, then returns RESULT_OK; the chosen ids are only added as extras when
     * a subscriber id is present.
     */
    private View.OnClickListener mDoneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            saveConfig(data);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    /**
     * Maps each spinner position back to an id or tag, then, for the active subscriber, compares
     * with the stored keys and rewrites those that differ. Returns true if any changed, and only
     * then flushes with SaveNow. With no subscriber id nothing is stored and the intent carries no
     * extras.
     */
    private boolean saveConfig(Intent data) {
        int position = mLocationSpinner.getSelectedItemPosition();
        // Example: row 2 of the province spinner maps to the third key of mProvinces; a position
        // past the end, or -1 when nothing is selected, gives -1.
        mPid = getIdByPos(position, mProvinces);
        // fillCities only swaps the city adapter and never updates mCities, so the list is reloaded
        // for the chosen province before the city position is mapped back to an id.
        mCities.clear();
        mCities = mTrafficCorrection.getCities(mPid);
        mCityArr = mCities.values().toArray(new String[mCities.size()]);
        position = mCitySpinner.getSelectedItemPosition();
        mCityId = getIdByPos(position, mCities);
        // The raw carrier position is kept as the index, which getBrandId uses next to pick the
        // brand map.
        mCarrierId = mCarrierSpinner.getSelectedItemPosition();
        mCarrierTag = getTagByPos(mCarrierId, mCarriers);
        position = mBrandSpinner.getSelectedItemPosition();
        getBrandId(position);
        boolean configChanged = false;
        String subscriberId = WLTelephonyUtils.getActiveSubscriberId(this);
        if (!TextUtils.isEmpty(subscriberId)) {
            StringBuilder builder = new StringBuilder(32);
            builder.append(subscriberId);
            builder.append('_');
            builder.append("prov_id");
            // Values are written as strings and read back with getInt; an absent key yields -1, so
            // a first save always counts as a change.
            int pid = mGlobalConfig.getInt(builder.toString(), -1);
            if (pid != mPid) {
                configChanged = true;
                mGlobalConfig.Set(builder.toString(), "" + mPid);
            }
            builder.delete(0, builder.length());
            builder.append(subscriberId);
            builder.append('_');
            builder.append("city_id");
            int cityId = mGlobalConfig.getInt(builder.toString(), -1);
            // mNoCity forces the write even when the ids compare equal.
            if (mCityId != cityId || mNoCity) {
                configChanged = true;
                mGlobalConfig.Set(builder.toString(), "" + mCityId);
            }
            builder.delete(0, builder.length());
            builder.append(subscriberId);
            builder.append('_');
            builder.append("carrier_TAG");
            String carrierTag = mGlobalConfig.Get(builder.toString());
            // A new carrier tag also removes the numeric carrier_id key, so no outdated id stays
            // beside the new tag.
            if (!mCarrierTag.equals(carrierTag)) {
                configChanged = true;
                mGlobalConfig.Set(builder.toString(), mCarrierTag);
                builder.delete(0, builder.length());
                builder.append(subscriberId);
                builder.append('_');
                builder.append("carrier_id");
                mGlobalConfig.Remove(builder.toString());
            }
            builder.delete(0, builder.length());
            builder.append(subscriberId);
            builder.append('_');
            builder.append("brand_id");
            String brand = mGlobalConfig.Get(builder.toString());
            if (!mBrandId.equals(brand)) {
                configChanged = true;
                mGlobalConfig.Set(builder.toString(), mBrandId);
            }
            // Extras carry the same four values that are stored, so the caller can use them
            // without rereading the config.
            data.putExtra("com.evteria.miui.networkassistant.pid", mPid);
            data.putExtra("com.evteria.miui.networkassistant.city_id", mCityId);
            data.putExtra("com.evteria.miui.networkassistant.carrier_tag", mCarrierTag);
            data.putExtra("com.evteria.miui.networkassistant.brand_id", mBrandId);

            // Province and city ids are passed to TrafficConfig as strings.
            ITrafficCorrection.TrafficConfig config = new ITrafficCorrection.TrafficConfig(String.valueOf(mPid),
                    String.valueOf(mCityId), mCarrierTag, mBrandId);
            mTrafficCorrection.saveConfig(config);
        }
        // Cleared so a later save within this activity compares the city normally.
        if (mNoCity) {
            mNoCity = false;
        }
        if (configChanged) {
            mGlobalConfig.SaveNow();
        }
        return configChanged;
    }

    /**
     * Loads all lists, then resolves the saved selection: subscriber-prefixed keys first,
     * unprefixed keys when that yields no province. Values it fills in during the lookup (a city
     * for special regions, a tag from a stored carrier_id) are flushed and followed by
     * InitAutoCarrierTask; finally the city list and a default city are chosen.
     */
    private void initData() {
        Locale locale = getResources().getConfiguration().locale;
        mChsLang = locale.equals(Locale.CHINA);
        mCarriers = mTrafficCorrection.getOperators();
        mCarrierArr = mCarriers.values().toArray(new String[mCarriers.size()]);
        mCmccBrands = mTrafficCorrection.getBrands("CMCC");
        mUnicomBrands = mTrafficCorrection.getBrands("UNICOM");
        mTelecomBrands = mTrafficCorrection.getBrands("TELECOM");
        mProvinces = mTrafficCorrection.getAllProvinces();
        mProvinceArr = mProvinces.values().toArray(new String[mProvinces.size()]);

        boolean needSave = false;
        String subscriberId = WLTelephonyUtils.getActiveSubscriberId(this);
        if (!TextUtils.isEmpty(subscriberId)) {
            StringBuilder builder = new StringBuilder(32);
            builder.append(subscriberId);
            builder.append('_');
            builder.append("prov_id");
            mPid = mGlobalConfig.getInt(builder.toString(), -1);

            builder.delete(0, builder.length());
            builder.append(subscriberId);
            builder.append('_');
            builder.append("city_id");
            mCityId = mGlobalConfig.getInt(builder.toString(), -1);
            // A province for which WLUtils.isSpecialRegion is true and that has no city uses its
            // own id as the city id, and that value is stored.
            if (-1 != mPid && -1 == mCityId) {
                if (WLUtils.isSpecialRegion(mPid)) {
                    mCityId = mPid;
                    mGlobalConfig.Set(builder.toString(), "" + mCityId);
                    needSave = true;
                }
            }
            builder.delete(0, builder.length());
            builder.append(subscriberId);
            builder.append('_');
            builder.append("carrier_TAG");
            mCarrierTag = mGlobalConfig.Get(builder.toString());
            // With a province but no tag, a stored numeric carrier_id is converted by
            // WLUtils.getCarrierTag; tagKey is kept because the builder is reused for the
            // carrier_id key.
            if (null == mCarrierTag && -1 != mPid) {
                String tagKey = builder.toString();
                builder.delete(0, builder.length());
                builder.append(subscriberId);
                builder.append('_');
                builder.append("carrier_id");
                mCarrierId = mGlobalConfig.getInt(builder.toString(), -1);
                if (-1 != mCarrierId) {
                    mCarrierTag = WLUtils.getCarrierTag(mCarrierId);
                    mGlobalConfig.Set(tagKey, mCarrierTag);
                    needSave = true;
                }
            }
            builder.delete(0, builder.length());
            builder.append(subscriberId);
            builder.append('_');
            builder.append("brand_id");
            mBrandId = mGlobalConfig.Get(builder.toString());
        }

        // Runs when there was no subscriber id or its keys held no province, and then overwrites
        // city, tag and brand from the unprefixed keys.
        if (-1 == mPid) {
            mPid = mGlobalConfig.getInt("prov_id", -1);
            mCityId = mGlobalConfig.getInt("city_id", -1);
            if (-1 != mPid && -1 == mCityId) {
                if (WLUtils.isSpecialRegion(mPid)) {
                    mCityId = mPid;
                    mGlobalConfig.Set("city_id", "" + mCityId);
                    needSave = true;
                }
            }
            mCarrierTag = mGlobalConfig.Get("carrier_TAG");
            if (null == mCarrierTag && -1 != mPid) {
                mCarrierId = mGlobalConfig.getInt("carrier_id",
                        -1);
                if (-1 != mCarrierId) {
                    mCarrierTag = WLUtils.getCarrierTag(mCarrierId);
                    needSave = true;
                    mGlobalConfig.Set("carrier_TAG", mCarrierTag);
                }
            }
            // With neither id nor tag, the operator reported by WLTelephonyUtils becomes the
            // carrier index.
            if (-1 == mCarrierId && null == mCarrierTag) {
                mCarrierId = WLTelephonyUtils.getOperator(this);
            }
            mBrandId = mGlobalConfig.Get("brand_id");
        }

        if (needSave) {
            mGlobalConfig.SaveNow();
            // Runs with the application context, after the new values have been saved.
            new InitAutoCarrierTask().execute(getApplicationContext());
        }

        if (-1 == mPid) {
            // get the first one
            mCities = mTrafficCorrection.getCities(mProvinces.keySet().iterator().next());
        } else {
            mCities = mTrafficCorrection.getCities(mPid);
        }
        mCityArr = mCities.values().toArray(new String[mCities.size()]);
        if (-1 == mCityId) {
            // no city id, set to the first one
            mNoCity = true;
            // Index 0 is read unconditionally, so the city map must not be empty.
            mCityId = (Integer) mCities.keySet().toArray()[0];
        } else {
            mNoCity = false;
        }
    }

    /**
     * Picks the brand map by mCarrierId, which saveConfig has just set to the carrier spinner
     * position, and stores the key at the brand position; null when that position is out of range.
     */
    private void getBrandId(int position) {
        Map<String, String> brands = null;
        if (mCarrierId == 0) {
            brands = mCmccBrands;
        } else if (1 == mCarrierId) {
            brands = mUnicomBrands;
        } else {
            brands = mTelecomBrands;
        }
        mBrandId = getTagByPos(position, brands);
    }

    /**
     * Builds the screen top to bottom: a 13.5dp shadow strip, then location (province and city
     * spinners), carrier and brand sections, with sizes scaled by mDensity; at density 3, 12f
     * gives a 36px margin. Spinner callbacks fire once the view is laid out, so they can use
     * spinners and mBrandTitle created later in this method.
     */
    private LinearLayout createViews() {
        LinearLayout applicationCluster = new LinearLayout(this);
        applicationCluster.setOrientation(LinearLayout.VERTICAL);

        View shadow = WLUiUtils.createShadowView(this);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (13.5f * mDensity));
        applicationCluster.addView(shadow, llp);

        // create location views
        LinearLayout location = new LinearLayout(this);
        location.setOrientation(LinearLayout.VERTICAL);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = llp.rightMargin = (int) (12f * mDensity);
        llp.bottomMargin = (int) (8f * mDensity);
        applicationCluster.addView(location, llp);
        LinearLayout locationView = new LinearLayout(this);
        locationView.setOrientation(LinearLayout.VERTICAL);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        location.addView(locationView, llp);
        TextView locationTitle = WLUiUtils.createNormalView(this);
        locationTitle.setText(R.string.carrier_query_number_location);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        locationView.addView(locationTitle, llp);
        mLocationSpinner = new Spinner(this);
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mProvinceArr);
        locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLocationSpinner.setAdapter(locationAdapter);
        mLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a changed province row reloads the city list.
                if (position != mPidIndex) {
                    mPidIndex = position;
                    fillCities(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (-1 == mPid) {
            // With no stored province, -1 ensures the first callback for row 0 differs and loads
            // that province's cities.
            mPidIndex = -1;
            mLocationSpinner.setSelection(0);
        } else {
            // getPosById yields 0, the first row, for an id not in the map.
            mPidIndex = getPosById(mPid, mProvinces);
            mPidIndex = -1 == mPidIndex ? 0 : mPidIndex;
            mLocationSpinner.setSelection(mPidIndex);
        }

        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = Math.round(4f * mDensity);
        locationView.addView(mLocationSpinner, llp);
        mCitySpinner = new Spinner(this);
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mCityArr);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCitySpinner.setAdapter(cityAdapter);
        mCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // This preselection is replaced by the first city whenever fillCities swaps the adapter.
        mCitySpinner.setSelection(getPosById(mCityId, mCities));
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = (int) (8f * mDensity);
        location.addView(mCitySpinner, llp);

        // create carrier views
        LinearLayout carrier = new LinearLayout(this);
        carrier.setOrientation(LinearLayout.VERTICAL);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = llp.rightMargin = (int) (12f * mDensity);
        llp.topMargin = (int) (8f * mDensity);
        llp.bottomMargin = (int) (8f * mDensity);
        applicationCluster.addView(carrier, llp);
        locationTitle = WLUiUtils.createNormalView(this);
        locationTitle.setText(R.string.carrier_query_number_carrier);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        carrier.addView(locationTitle, llp);
        mCarrierSpinner = new Spinner(this);
        ArrayAdapter<String> carrierAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mCarrierArr);
        carrierAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCarrierSpinner.setAdapter(carrierAdapter);
        mCarrierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rows past 1 have no brand choice: the brand falls back to the first TELECOM key
                // and the brand views are hidden but keep their space.
                if (position > 1) {
                    mBrandId = getTagByPos(0, mTelecomBrands);
                    mBrandTitle.setVisibility(View.INVISIBLE);
                    mBrandSpinner.setSelection(0);
                    mBrandSpinner.setVisibility(View.INVISIBLE);
                } else {
                    mBrandTitle.setVisibility(View.VISIBLE);
                    mBrandSpinner.setVisibility(View.VISIBLE);
                    // mCarrierId is not updated by this listener, so this compares with the
                    // carrier loaded at start; e.g. stored carrier 0 and user picks 1 gives the
                    // first UNICOM brand.
                    if (mCarrierId != position || null == mBrandId) {
                        if (position == 0) {
                            mBrandId = getTagByPos(0, mCmccBrands);
                        } else {
                            mBrandId = getTagByPos(0, mUnicomBrands);
                        }
                    }
                    fillBrand(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (-1 == mCarrierId) {
            // A stored tag is turned into its row; getPosByTag yields 0 when the tag is absent.
            mCarrierId = getPosByTag(mCarrierTag, mCarriers);
        }
        mCarrierSpinner.setSelection(mCarrierId);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = (int) (4f * mDensity);
        carrier.addView(mCarrierSpinner, llp);

        // create brand views
        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = llp.rightMargin = (int) (12f * mDensity);
        llp.topMargin = llp.bottomMargin = (int) (8f * mDensity);
        applicationCluster.addView(brand, llp);
        mBrandTitle = WLUiUtils.createNormalView(this);
        mBrandTitle.setText(R.string.carrier_query_number_brand);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brand.addView(mBrandTitle, llp);
        mBrandSpinner = new Spinner(this);
        // Fills the brand spinner for the initial carrier before any selection callback has run.
        fillBrand(mCarrierId);
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = (int) (4f * mDensity);
        brand.addView(mBrandSpinner, llp);

        return applicationCluster;
    }

    @Override
    protected boolean noOptionsMenu() {
        return false;
    }

    /**
     * Rebuilds the brand adapter for a carrier index with the same 0, 1, other mapping as
     * getBrandId, then preselects the row of mBrandId.
     */
    private void fillBrand(int position) {
        Map<String, String> brands = null;
        if (position == 0) {
            brands = mCmccBrands;
        } else if (1 == position) {
            brands = mUnicomBrands;
        } else {
            brands = mTelecomBrands;
        }
        mBrandArr = brands.values().toArray(new String[brands.size()]);
        ArrayAdapter<String> brandAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mBrandArr);
        brandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBrandSpinner.setAdapter(brandAdapter);
        // getPosByTag returns 0 for a missing or null tag, so the first brand is then selected.
        position = getPosByTag(mBrandId, brands);
        if (-1 != position) {
            mBrandSpinner.setSelection(position);
        }
    }

    /**
     * Returns the index of tag among the map's keys in iteration order, or 0 when tag is null or
     * absent, since equals with null is false.
     */
    private int getPosByTag(String tag, Map<String, String> lists) {
        int i = 0, position = 0;
        Set<String> all = lists.keySet();
        for (String key : all) {
            if (key.equals(tag)) {
                position = i;
                break;
            }
            i++;
        }
        return position;
    }

    /**
     * Swaps in a new city adapter for the province at that row; setting the adapter moves the
     * selection to the first city, and mCities and mCityArr are left as they were.
     */
    private void fillCities(int position) {
        int pid = getIdByPos(position, mProvinces);
        Map<Integer, String> cities = mTrafficCorrection.getCities(pid);
        String[] cities_arr = cities.values().toArray(new String[cities.size()]);
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, cities_arr);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCitySpinner.setAdapter(cityAdapter);
    }

    /**
     * Walks the keys in iteration order and returns the one at position, or -1 for a negative or
     * too large position; e.g. keys 11, 12, 13 with position 1 give 12.
     */
    private int getIdByPos(int position, Map<Integer, String> lists) {
        int i = 0, pid = -1;
        Set<Integer> all = lists.keySet();
        for (Integer key : all) {
            if (i == position) {
                pid = key;
                break;
            }
            i++;
        }
        return pid;
    }

    /**
     * Same walk as getIdByPos for String keys, returning null when position is out of range.
     */
    private String getTagByPos(int position, Map<String, String> lists) {
        int i = 0;
        String tag = null;
        Set<String> all = lists.keySet();
        for (String key : all) {
            if (i == position) {
                tag = key;
                break;
            }
            i++;
        }
        return tag;
    }

    /**
     * Inverse of getIdByPos; each key is unboxed for the comparison so equal values match, and an
     * id not in the map yields 0, the first row.
     */
    private int getPosById(int id, Map<Integer, String> lists) {
        int i = 0, pos = 0;
        Set<Integer> all = lists.keySet();
        for (Integer key : all) {
            if (key == id) {
                pos = i;
                break;
            }
            i++;
        }
        return pos;
    }
}
