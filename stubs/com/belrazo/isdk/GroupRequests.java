// Stand-in for the server's object requests (com.belrazo.isdk core): group subscriptions and
// the files behind object properties.
package com.belrazo.isdk;

import com.belrazo.isdk.CoreServer.Call;
import com.belrazo.isdk.CoreServer.Fail;
import com.belrazo.isdk.protocol.ApiResponse;

import org.json.JSONObject;

import static com.belrazo.isdk.CoreServer.json;

final class GroupRequests {
    private GroupRequests() {
    }

    static void register() {
        CoreServer.handle("SUBSCRIBE_GROUP", GroupRequests::subscribe);
        CoreServer.handle("UNSUBSCRIBE_GROUP", GroupRequests::unsubscribe);
        CoreServer.handle("REQUEST_RESOURCE", GroupRequests::requestResource);
    }

    /** Answers GROUP_SUBSCRIBED; a persistent request then hears GROUP_UPDATED on every change. */
    static ApiResponse subscribe(Call c) {
        if (c.object(c.req.getObjectId()) == null) {
            throw new Fail(404, "no object " + c.req.getObjectId());
        }
        if (c.req.isPersistent()) {
            c.server.subscribe(c.client, c.req.getRequestId(), c.req.getObjectId());
        }
        return ApiResponse.event("GROUP_SUBSCRIBED");
    }

    /** Ends the subscription made under the same request id. */
    static ApiResponse unsubscribe(Call c) {
        c.server.unsubscribe(c.req.getRequestId());
        return ApiResponse.ok(null);
    }

    /** Data: {"path": the resource that the property (of the object or of its item "item_id") names}. */
    static ApiResponse requestResource(Call c) {
        if (c.object(c.req.getObjectId()) == null) {
            throw new Fail(404, "no object " + c.req.getObjectId());
        }
        JSONObject props = c.server.item(c.req.getObjectId(), c.param("item_id"));
        String path = props == null ? "" : props.optString(c.param("property"));
        if (path.isEmpty()) {
            throw new Fail(404, "no resource " + c.param("property"));
        }
        return ApiResponse.ok(json("path", path));
    }
}
