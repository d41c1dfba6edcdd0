package com.qualadex.android.model;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;

import java.util.ArrayList;

/**
 * A comment on a resource (e.g. a flashcard), fetched from the backend and not stored. path is
 * "<top-level id>" for a comment and "<top-level id>.<id>" for a reply; sort_order ranks
 * popularity. Times are milliseconds. The list of the user's own discussions is the path with
 * params.
 */
@Api(path = "discussions", params = "scope=mine")
@AssetType(type = "Discussion")
public class DiscussionAsset extends BaseAsset {

    @Expose
    private String resource_type;
    @Expose
    private int resource_id;
    @Expose
    private int user_id;
    @Expose
    private String display_name;
    @Expose
    private boolean hlt_user;
    @Expose
    private String message;
    @Expose
    private String path;
    @Expose
    private int parent_id;
    @Expose
    private int sort_order;
    @Expose
    private int vote_count;
    @Expose
    private long created_at;
    @Expose
    private long updated_at;

    // Local Dynamic Fields
    public boolean isTopLevel;
    public boolean isExpanded;
    public ArrayList<DiscussionAsset> replies = new ArrayList<>();
    private RatingState ratingState = new RatingState();

    public DiscussionAsset() {
        super();
    }

    /**
     * Discussions live on the backend only.
     */
    @Override
    public Uri getDatabaseUri() {
        return null;
    }

    public long getCreatedAt() {
        return created_at;
    }

    public String getDisplayName() {
        return display_name;
    }

    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }

    /**
     * The user's vote on this comment; its rateable id is 0 until loaded from the store.
     */
    @NonNull
    public RatingState getRatingState() {
        return ratingState;
    }

    public String getResourceType() {
        return resource_type;
    }

    public int getSortOrder() {
        return sort_order;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public int getUserId() {
        return user_id;
    }

    public int getVoteCount() {
        return vote_count;
    }

    /**
     * Whether the author is one of the course's own staff.
     */
    public boolean isHLTUser() {
        return hlt_user;
    }

    public void setParentId(int parentId) {
        this.parent_id = parentId;
    }

    public void setRatingState(@NonNull RatingState ratingState) {
        this.ratingState = ratingState;
    }

    public void setResourceId(int resourceId) {
        this.resource_id = resourceId;
    }

    public void setResourceType(String resourceType) {
        this.resource_type = resourceType;
    }

    public void setVoteCount(int voteCount) {
        this.vote_count = voteCount;
    }
}
