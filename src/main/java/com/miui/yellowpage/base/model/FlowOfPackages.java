/*
 * Parses a JSON description of traffic packages into a title, a description and a list of groups,
 * each holding its packages. valueOf walks the suiteGroupInfo array and, inside each group, the
 * subSuiteData array, copying string fields into Packages objects that also keep their group's
 * title. It returns null for empty input, for no parsed groups, or for an empty desc. A missing
 * required key raises JSONException.
 */
package com.miui.yellowpage.base.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowOfPackages {

    private String mTitle;
    private String mDesc;

    List<PackagesGroup> mFlowOfPackages;

    public FlowOfPackages(String title,String desc,List<PackagesGroup> flowOfPackages) {
        this.mTitle = title;
        this.mDesc = desc;
        this.mFlowOfPackages = flowOfPackages;
    }

    public static FlowOfPackages valueOf(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        JSONObject jsonObject = new JSONObject(json);
        // getString and getJSONArray throw JSONException for an absent key, so desc, title and
        // suiteGroupInfo are all required, as are every group's and package's string fields below.
        String desc = jsonObject.getString("desc");
        String title = jsonObject.getString("title");
        JSONArray flowOfPackagesJson = jsonObject.getJSONArray("suiteGroupInfo");
        List<PackagesGroup> packageGroupList = new ArrayList<PackagesGroup>();
        if (flowOfPackagesJson != null) {
            for (int i = 0; i < flowOfPackagesJson.length(); i++) {
                JSONObject packageGroupJsonObject = flowOfPackagesJson.getJSONObject(i);
                String groupTitle = packageGroupJsonObject.getString("subSuiteName");
                JSONArray packageGroup = packageGroupJsonObject.getJSONArray("subSuiteData");
                List<Packages> groupPackages = new ArrayList<Packages>();
                // A group whose subSuiteData is empty is still added, with an empty package list,
                // and counts toward the non-empty check below.
                if (packageGroup != null && packageGroup.length() > 0) {
                    for (int j = 0; j < packageGroup.length(); j++) {
                        JSONObject packageJsonObject = packageGroup.getJSONObject(j);
                        // The bizPhone value is stored as subscribeCode and the code value as
                        // subscribePhone; keep this pairing when reading the fields.
                        String subscribeCode = packageJsonObject.getString("bizPhone");
                        String subscribePhone = packageJsonObject.getString("code");
                        String packageTitle = packageJsonObject.getString("title");
                        String packageSubTitle = packageJsonObject.getString("subTitle");
                        String tips = packageJsonObject.getString("tips");
                        groupPackages.add(new Packages(groupTitle, subscribeCode, subscribePhone, packageTitle, packageSubTitle, tips));
                    }
                }
                packageGroupList.add(new PackagesGroup(groupPackages, groupTitle));
            }
        } else {
            return null;
        }

        // Only desc and at least one group are checked; title may be empty. Example: one group
        // with no packages and desc "x" still yields an object.
        if (packageGroupList.size() <= 0 || TextUtils.isEmpty(desc)) {
            return null;
        }

        return new FlowOfPackages(title,desc,packageGroupList);
    }

    /**
     * One named group of packages, with its title taken from subSuiteName.
     */
    public static class PackagesGroup {
        List<Packages> mPackages;
        private String mTitle;

        public PackagesGroup(List<Packages> packages,String title) {
            this.mPackages = packages;
            this.mTitle = title;
        }
    }


    /**
     * One package entry. It also stores its group's title, so it can be shown without the
     * enclosing PackagesGroup.
     */
    public static class Packages {

        private String mSubscribeCode;
        private String mSubscribePhone;
        private String mTitle;
        private String mSubTitle;
        private String mTips;
        private String mGroupTitle;

        public Packages(String groupTitle, String subscribeCode, String subscribePhone, String title, String subTitle, String tips) {
            this.mSubscribeCode = subscribeCode;
            this.mSubscribePhone = subscribePhone;
            this.mTitle = title;
            this.mSubTitle = subTitle;
            this.mTips = tips;
            this.mGroupTitle = groupTitle;
        }
    }
}
