/*
 * Wraps a comment on a binder page, reading its fields through the inherited property getters and,
 * in offline mode, from local fields instead. When offline is false, the getters for media path,
 * media flag, timestamps and media duration copy the property into their field before returning
 * it, and the matching setters throw; when offline is true, the setters fill those fields and the
 * getters return them. Page and actor references are rebuilt lazily from id properties. A media
 * upload is started through requestResource under an id that exists only while that upload runs.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.core.ResourceCallback;
import com.belrazo.isdk.protocol.ApiResponse;

import java.util.UUID;

public class BinderComment extends EntityBase {
    private boolean hasMedia;
    private long createdTime;
    private long updatedTime;
    private String mediaPath;
    private String mediaId;
    private long mediaDuration;
    private boolean offline;
    /**
     * Cached wrapper that getPage() keeps returning while the page property holds the same id.
     */
    private BinderPage page;
    private Actor actor;

    public BinderComment() {
        this(false);
    }

    public BinderComment(boolean offline) {
        this.offline = offline;
    }

    public void setOffline(boolean offline) {
        if (this.offline == offline)
            return;
        this.offline = offline;
    }

    public String getMediaPath() {
        if (!offline)
            mediaPath = super.getStringProperty("media_path");
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.mediaPath = mediaPath;
    }

    public BinderPage getPage() {
        String pageId = super.getStringProperty("page");
        if (!TextUtils.isEmpty(pageId)) {
            // Reuses the cached page while its id still matches, so callers get the same instance
            // across calls; a changed id builds a new one bound to this comment's objectId. An
            // empty id yields a fresh, unbound BinderPage on every call.
            if (page == null || !TextUtils.equals(page.getId(), pageId)) {
                page = new BinderPage();
                page.setId(pageId);
                page.setObjectId(objectId);
            }
        } else {
            page = new BinderPage();
        }
        return page;
    }

    public String getRichText() {
        return super.getStringProperty("rich_text");
    }

    public String getText() {
        return super.getStringProperty("text");
    }

    public boolean isMediaPresent() {
        if (!offline)
            hasMedia = super.getBooleanProperty("has_media");
        return hasMedia;
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public boolean isModified() {
        return super.getBooleanProperty("is_modified");
    }

    public long getCreatedTime() {
        if (!offline)
            createdTime = super.getLongProperty("created_time");
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    public long getUpdatedTime() {
        if (!offline)
            updatedTime = super.getLongProperty("updated_time");
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public void setHasMedia(boolean hasMedia) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.hasMedia = hasMedia;
    }

    public void uploadMedia(final EntityBase.Callback callback) {
        // mediaId is non-empty only while an upload is running, so a second call before the
        // response finishes does nothing; the id is cleared once the response reports finished,
        // which lets the next call upload again.
        if (TextUtils.isEmpty(mediaId)) {
            mediaId = UUID.randomUUID().toString();
            super.requestResource("media_path", mediaId, new ResourceCallback("media_path", callback) {
                @Override
                public void onCompleted(ApiResponse resp, String userData) {
                    super.onCompleted(resp, userData);
                    if (resp.isFinished()) {
                        mediaId = null;
                    }
                }
            });
        }
    }

    public Actor getActor() {
        String actorId = super.getStringProperty("actor");
        if (!TextUtils.isEmpty(actorId)) {
            // Same caching as getPage(): the Actor is rebuilt only when the actor id changes, and
            // an empty id gives a new blank Actor on each call.
            if (actor == null || !TextUtils.equals(actor.getId(), actorId)) {
                actor = new Actor();
                actor.setId(actorId);
                actor.setObjectId(objectId);
            }
        } else {
            actor = new Actor();
        }
        return actor;
    }

    public long getMediaDuration() {
        if (!offline)
            mediaDuration = super.getLongProperty("media_duration");
        // Rounds up to whole seconds and stores the result back in the field: 1500 ms gives
        // ceil(1.5) = 2, so 2000; an exact 3000 stays 3000, and 0 stays 0.
        mediaDuration = (long) (Math.ceil((double) mediaDuration / DateUtils.SECOND_IN_MILLIS)
                * DateUtils.SECOND_IN_MILLIS);
        return mediaDuration;
    }
}
