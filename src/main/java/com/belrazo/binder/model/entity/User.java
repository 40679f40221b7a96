/*
 * Reads a user's profile fields from named properties through the inherited getters and implements
 * the UserBase accessors on top of them. The org name can be replaced by an enterprise brand name
 * from OrgConfigInteractor, and read receipts are looked up on the org object rather than the
 * user. Picture uploads go through requestResource, and team ids become Team objects bound to the
 * current user's object id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.core.ResourceCallback;
import com.belrazo.binder.model.interactor.OrgConfigInteractor;
import com.belrazo.binder.model.interactor.UserProfileInteractor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class User extends UserBase {

    @Override
    public String getFullName() {
        return super.getStringProperty("name");
    }

    public long getAppProxyServerTime() {
        return getLongProperty("appproxy_server_time");
    }

    public String getInitialsText() {
        return super.getStringProperty("initials_text");
    }

    @Override
    public String getInitials() {
        return super.getStringProperty("initials");
    }

    public String getLegalName() {
        return super.getStringProperty("legal_name");
    }

    @Override
    public String getTitle() {
        return super.getStringProperty("title");
    }

    @Override
    public int getMemberType() {
        return super.getIntProperty("member_type");
    }

    @Override
    public String getUserId() {
        return super.getStringProperty("user_id");
    }

    @Override
    public boolean isDisabled() {
        return super.getBooleanProperty("is_disabled");
    }

    @Override
    public boolean isMyself() {
        return super.getBooleanProperty("is_myself");
    }

    public boolean isAdmin() {
        // Compares the member_type property with 3; any other value gives false.
        return getMemberType() == 3;
    }

    @Override
    public String getOrgName() {
        /* enterprise rebranding */
        OrgConfigInteractor config = new OrgConfigInteractor();
        String brandName = config.getConfig("OrgConfig_BrandName", null);
        config.cleanup();
        if (!TextUtils.isEmpty(brandName)) {
            return brandName;
        }
        return super.getStringProperty("org_name");
    }

    @Override
    public String getOrgId() {
        return super.getStringProperty("org_id");
    }

    @Override
    public String getPicture2x() {
        return super.getStringProperty("picture2x");
    }

    @Override
    public String getPicture4x() {
        return super.getStringProperty("picture4x");
    }

    @Override
    public String getUniqueId() {
        return super.getStringProperty("unique_id");
    }

    public String getQrToken() {
        return getStringProperty("qr_token");
    }

    public String getSipConfiguration() {
        return super.getStringProperty("sip_configuration");
    }

    public String getSignature() {
        return super.getStringProperty("signature");
    }

    public long getOutOfOfficeStartTime() {
        return getLongProperty("out_of_office_start_time");
    }

    public long getOutOfOfficeEndTime() {
        return getLongProperty("out_of_office_end_time");
    }

    public int getSessionNotificationLevel() {
        return getIntProperty("session_notification_level");
    }

    public UserProfileInteractor.OutOfOfficeMessage getOutOfOfficeMessage() {
        return UserProfileInteractor.OutOfOfficeMessage.parse(getStringProperty("out_of_office_message"));
    }

    public boolean hasInitials() {
        return super.getBooleanProperty("has_initials");
    }

    public boolean hasSignature() {
        return super.getBooleanProperty("has_signature");
    }

    /**
     * Returns false without querying the SDK when the org id is empty. Otherwise the flag
     * is read from the org's object.
     */
    public boolean hasReadReceipt() {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            return false;
        }
        return sdkClient.getBooleanValue(orgId, "", "has_read_receipt");
    }

    /**
     * @param listener The callback implementation
     */
    @Override
    public void uploadPicture2x(final EntityBase.Callback listener) {
        // Each call makes a new random resource id, so repeated calls are not merged into one
        // request; the ResourceCallback is tied to the picture2x property.
        super.requestResource("picture2x", UUID.randomUUID().toString(), new ResourceCallback("picture2x", listener));
    }

    /**
     * @param listener The callback implementation
     */
    @Override
    public void uploadPicture4x(final EntityBase.Callback listener) {
        // Same flow as uploadPicture2x(), but for the picture4x property.
        super.requestResource("picture4x", UUID.randomUUID().toString(), new ResourceCallback("picture4x", listener));
    }

    public List<Team> getTeams() {
        // Returns an empty list, never null, when the teams property is absent. Each Team is bound
        // to the current user's object id from sdkClient, not to this object's id.
        List<Team> list = new ArrayList<>();
        List<String> ids = super.getStringListProperty("teams");
        if (ids != null) {
            for (String id : ids) {
                Team team = new Team();
                team.setId(id);
                team.setObjectId(sdkClient.getUserObjectId());
                list.add(team);
            }
        }
        return list;
    }
}
