/*
 * Base of entities that are views onto data in an SdkClient: an object id, an optional item id,
 * and the core they live in. The getters pass that triple to the core's typed value lookups, and
 * requestResource asks the core for one property's file after registering a ResourceCallback. The
 * ids are mutable, so setObjectId or setId points every later read somewhere else.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.core.ResourceCallback;
import com.belrazo.binder.core.SdkHolder;
import com.belrazo.isdk.SdkClient;
import com.belrazo.isdk.protocol.ApiRequest;

import java.util.List;

/**
 * An object (objectId) or an item inside it (itemId) of the SDK core. Property getters read the
 * live value from the core on every call.
 */
public abstract class EntityBase {
    protected String objectId;
    protected String itemId;
    /**
     * Fixed at construction; a null argument takes the SdkHolder value at that moment, so a later
     * SdkHolder.setSdk does not move existing entities.
     */
    protected SdkClient sdkClient;

    /** Outcome of a resource request (an upload or download of a property's file). */
    public interface Callback {
        void onCompleted(String path);

        void onError(int errorCode, String errorMessage);
    }

    protected EntityBase() {
        // No-arg entities start with null ids on the current configured core; the ids are filled
        // in later, as UserBinder.getPeer does with setObjectId.
        this(null, null, null);
    }

    /** A null sdk means the one of the configured domain (SdkHolder). */
    protected EntityBase(SdkClient sdk, String objectId, String itemId) {
        this.sdkClient = sdk != null ? sdk : SdkHolder.getSdk();
        this.objectId = objectId;
        this.itemId = itemId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getId() {
        return itemId;
    }

    public void setId(String itemId) {
        this.itemId = itemId;
    }

    protected String getStringProperty(String key) {
        return sdkClient.getStringValue(objectId, itemId, key);
    }

    protected int getIntProperty(String key) {
        return sdkClient.getIntValue(objectId, itemId, key);
    }

    protected long getLongProperty(String key) {
        return sdkClient.getLongValue(objectId, itemId, key);
    }

    protected boolean getBooleanProperty(String key) {
        return sdkClient.getBooleanValue(objectId, itemId, key);
    }

    /** Null when the property is missing. */
    protected List<String> getStringListProperty(String key) {
        return sdkClient.getStringListValue(objectId, itemId, key);
    }

    /**
     * The callback is registered under requestId before the request is sent, so no reply is
     * missed.
     */
    protected void requestResource(String key, String requestId, ResourceCallback callback) {
        sdkClient.addResponseListener(requestId, callback);
        // The request names object, item and property; the reply comes back only through the
        // listener registered under requestId.
        ApiRequest req = new ApiRequest("REQUEST_RESOURCE");
        req.setRequestId(requestId);
        req.setObjectId(objectId);
        req.addParam("item_id", itemId);
        req.addParam("property", key);
        sdkClient.sendRequest(req);
    }
}
