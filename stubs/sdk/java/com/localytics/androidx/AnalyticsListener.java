/*
 * Stand-in for the Localytics SDK's analytics listener (see Localytics.java). The arguments say
 * whether the session is the install's first, the first of this app version, and whether it
 * resumes the previous session.
 */
package com.localytics.androidx;

public interface AnalyticsListener {

    void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume);
}
