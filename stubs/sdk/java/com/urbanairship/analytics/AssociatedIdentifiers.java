/*
 * Stand-in for the Urban Airship SDK's associated identifiers (see Analytics.java): a copy of the
 * identifiers, and the editor that collects additions and applies them together.
 */
package com.urbanairship.analytics;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AssociatedIdentifiers {

    private final Map<String, String> mIds;

    AssociatedIdentifiers(Map<String, String> ids) {
        mIds = Collections.unmodifiableMap(new HashMap<>(ids));
    }

    @NonNull
    public Map<String, String> getIds() {
        return mIds;
    }

    public static class Editor {

        private final Map<String, String> mTarget;
        private final Map<String, String> mAdded = new HashMap<>();

        Editor(Map<String, String> target) {
            mTarget = target;
        }

        public Editor addIdentifier(@NonNull String key, @NonNull String value) {
            mAdded.put(key, value);
            return this;
        }

        public void apply() {
            synchronized (mTarget) {
                mTarget.putAll(mAdded);
            }
        }
    }
}
