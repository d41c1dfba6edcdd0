/*
 * Stand-in for the Localytics SDK's listener adapter (see Localytics.java): an AnalyticsListener
 * that does nothing until overridden.
 */
package com.localytics.androidx;

public class AnalyticsListenerAdapter implements AnalyticsListener {

    @Override
    public void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume) {
    }
}
