package com.qualadex.android.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * Where the user tapped on a hotspot image, in source image pixels; kept as the state's raw
 * answer data (JSON).
 */
public class HotspotEntry {

    @Expose
    private float x;
    @Expose
    private float y;

    public HotspotEntry() {
    }

    public HotspotEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Parses the JSON form; null, empty or malformed text gives the point (0, 0).
     */
    static HotspotEntry fromJson(String json) {
        HotspotEntry entry = null;
        try {
            entry = new Gson().fromJson(json, HotspotEntry.class);
        } catch (Exception ignored) {
        }
        return entry != null ? entry : new HotspotEntry();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * True when the tap lies inside the hotspot's rectangle, edges included.
     */
    public boolean isAnsweredCorrectly(HotspotAsset hotspotAsset) {
        return hotspotAsset != null && x >= hotspotAsset.getX1() && x <= hotspotAsset.getX2()
                && y >= hotspotAsset.getY1() && y <= hotspotAsset.getY2();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
