/*
 * Declares a carrier usage-correction engine together with the value types it passes.
 * TrafficConfig carries the four ids that saveConfig stores and getConfig returns.
 * TrafficUsedStatus is the outcome of a run, handed to each registered TrafficCorrectionListener.
 * startCorrection and isFinished start a run and report on it, while the catalogue getters list
 * the provinces, cities, operators and brands that ids are drawn from.
 */
package com.miui.networkassistant.traffic;

import java.util.Map;

/**
 * A usage-correction engine: carrier catalogues, the user's carrier configuration, SMS templates
 * and correction runs, whose outcome goes to the registered listeners.
 */
public interface ITrafficCorrection {

    interface TrafficCorrectionListener {
        void onTrafficCorrected(TrafficUsedStatus status);
    }

    /**
     * An immutable set of the four ids that identify the user's carrier choice, all kept as
     * strings.
     */
    class TrafficConfig {
        private final String mProvinceId;
        private final String mCityId;
        private final String mOperatorId;
        private final String mBrandId;

        public TrafficConfig(String provinceId, String cityId, String operatorId, String brandId) {
            mProvinceId = provinceId;
            mCityId = cityId;
            mOperatorId = operatorId;
            mBrandId = brandId;
        }

        public String getProvinceId() {
            return mProvinceId;
        }

        public String getCityId() {
            return mCityId;
        }

        public String getOperatorId() {
            return mOperatorId;
        }

        public String getBrandId() {
            return mBrandId;
        }
    }

    /**
     * Return codes: 0 corrected, 1 the query SMS could not be sent, 2 the reply was not accepted,
     * 3 timeout, 4 the reply did not match, 5 no query instructions.
     */
    class TrafficUsedStatus {
        private final int mReturnCode;
        private final long mUsedTraffic;
        private final long mRemainedTraffic;

        /**
         * Form for a bare return code: used and remaining are both -1, so no traffic figures
         * travel with it.
         */
        public TrafficUsedStatus(int returnCode) {
            mReturnCode = returnCode;
            mUsedTraffic = -1;
            mRemainedTraffic = -1;
        }

        /**
         * Form for a successful reading; the code is always 0.
         */
        public TrafficUsedStatus(long usedTraffic, long remainedTraffic) {
            mReturnCode = 0;
            mUsedTraffic = usedTraffic;
            mRemainedTraffic = remainedTraffic;
        }

        public int getReturnCode() {
            return mReturnCode;
        }
    }

    Map<Integer, String> getAllProvinces();

    /**
     * Province ids are ints here but strings in TrafficConfig and updateSMSTemplate.
     */
    Map<Integer, String> getCities(int provinceId);

    Map<String, String> getOperators();

    Map<String, String> getBrands(String operatorId);

    boolean saveConfig(TrafficConfig config);

    TrafficConfig getConfig();

    boolean updateSMSTemplate(String provinceId, String cityId, String operatorId, String brandId);

    boolean startCorrection(boolean isBackground);

    boolean isFinished();

    void registerListener(TrafficCorrectionListener listener);

    void deRegisterListener(TrafficCorrectionListener listener);
}
