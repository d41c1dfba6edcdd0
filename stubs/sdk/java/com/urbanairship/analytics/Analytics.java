/*
 * Stand-in for the Urban Airship SDK's analytics (see ../UAirship.java): keeps the associated
 * identifiers that editors apply, readable through getAssociatedIdentifiers.
 */
package com.urbanairship.analytics;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    private final Map<String, String> mIdentifiers = new HashMap<>();

    public AssociatedIdentifiers.Editor editAssociatedIdentifiers() {
        return new AssociatedIdentifiers.Editor(mIdentifiers);
    }

    public AssociatedIdentifiers getAssociatedIdentifiers() {
        synchronized (mIdentifiers) {
            return new AssociatedIdentifiers(mIdentifiers);
        }
    }
}
