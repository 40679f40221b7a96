/*
 * Looks up org-wide settings by key. The first getConfig() call finds the org id and makes a Group
 * for it, and that Group is cached until cleanup(). Every call reads the group's tags afresh and
 * parses them as a JSON object. A missing id, empty tags, unparsable JSON or an absent key each
 * give the default back.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.isdk.SdkClient;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in user's org config: the tags of the org's group object. The org id is the
 * user object's "org_id" property.
 */
public class OrgConfigInteractor {
    private static final String TAG = "OrgConfigInteractor";

    private Group org;

    /** Returns defaultValue when there is no org or the tag is absent. */
    public String getConfig(String key, String defaultValue) {
        if (org == null) {
            SdkClient sdk = SdkHolder.getSdk();
            String orgId = sdk.getStringValue(sdk.getUserObjectId(), "", "org_id");
            if (TextUtils.isEmpty(orgId)) {
                return defaultValue;
            }
            // Cached only once an id is found, so for a user with no org the id is looked up again
            // on every call.
            org = new Group(sdk, orgId);
        }
        String tags = org.getGroupTags();
        if (TextUtils.isEmpty(tags)) {
            return defaultValue;
        }
        try {
            JSONObject json = new JSONObject(tags);
            return json.optString(key, defaultValue);
        } catch (JSONException e) {
            Log.w(TAG, "getConfig(), invalid tags[{}]", tags);
            return defaultValue;
        }
    }

    public void cleanup() {
        if (org != null) {
            org.cleanup();
            org = null;
        }
    }
}
