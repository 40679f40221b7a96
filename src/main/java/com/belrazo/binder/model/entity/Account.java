/*
 * Pairs an SdkClient with the user id it had when the Account was built, and derives the state
 * from that pair. The account counts as logged in only while the core still has a session for that
 * same user. It also carries an optional pending intent for the next open and the user's org,
 * which readGroupObject loads through a Group subscription.
 */
package com.belrazo.binder.model.entity;

import android.content.Intent;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.isdk.SdkClient;

/**
 * An account kept on this device: a user of a domain, with the SDK core that holds the user's
 * session there. Its id is the user id.
 */
public class Account {
    public enum State {
        LOGGED_IN, LOGGED_OUT
    }

    private final SdkClient client;
    /**
     * Captured once in the constructor; getState compares it with the core's current user, so
     * another user signing in on the same core reads as LOGGED_OUT.
     */
    private final String userId;
    /** What to open when the account is opened next; null for its main screen. */
    private Intent pendingAction;
    /** The user's org, once read (readGroupObject). */
    private Group group;

    /** The user signed in to that core now. */
    public Account(SdkClient client) {
        this.client = client;
        // The core's user object id must be non-null here, since getState and toString call equals
        // on it.
        this.userId = client.getUserObjectId();
    }

    public SdkClient getClient() {
        return client;
    }

    public String getId() {
        return userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDomain() {
        return client.getDomain();
    }

    /** Logged in while the core's session is still this user's. */
    public State getState() {
        // Example: a core logged in as u2 while userId is u1 gives LOGGED_OUT, as does u1 on a
        // core that is logged out.
        return client.isLoggedIn() && userId.equals(client.getUserObjectId()) ? State.LOGGED_IN : State.LOGGED_OUT;
    }

    public Intent getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(Intent pendingAction) {
        this.pendingAction = pendingAction;
    }

    /** The current account: its core is the configured one. */
    public boolean isMyself() {
        // Identity comparison: true only for the very instance in SdkHolder, so an account on
        // another core instance, even for the same domain, is not myself.
        return client == SdkHolder.getSdk();
    }

    /** The chat the pending action opens ("chat_id"); null when none. */
    public String getChatId() {
        // Read from the pending intent at call time, so it follows every setPendingAction.
        return pendingAction != null ? pendingAction.getStringExtra("chat_id") : null;
    }

    /** The brand name of the user's org; "" until readGroupObject has read it. */
    public String getBrandName() {
        return group != null ? group.getBrandName() : "";
    }

    /** Reads the user's org from the account's core; the callback hears once it is read, or the error. */
    public void readGroupObject(CompletionCallback<Void> callback) {
        // The org id is the user's org_id property, read from the account's own core with an empty
        // item id; the Group uses the same client.
        Group org = new Group(client, client.getStringValue(userId, "", "org_id"));
        org.addListener(new Group.SubscriptionListener() {
            @Override
            public void onSubscribed() {
                // The org is kept only after its first subscription result, so getBrandName turns
                // from "" to the brand name at that point.
                group = org;
                // cleanup is called on the Group after its first result, on success and error
                // alike, before the callback runs.
                org.cleanup();
                callback.onCompleted(null);
            }

            @Override
            public void onUpdated() {
            }

            @Override
            public void onError(int code, String message) {
                // On error the field keeps its old value, so getBrandName still returns the
                // earlier brand or "".
                org.cleanup();
                callback.onError(code, message);
            }
        });
    }

    @Override
    public String toString() {
        // Example output: Account{u1@d1, LOGGED_IN}; it reads the live state, so it can differ
        // from call to call.
        return "Account{" + userId + "@" + getDomain() + ", " + getState() + "}";
    }
}
