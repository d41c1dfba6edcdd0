package com.qualadex.android;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Counts down the time left in a trial, once a second, handing the time left to updateTimerView
 * as whole hours (which may pass 24), minutes and seconds. The caller says what happens at the end.
 */
public abstract class TrialCountDownTimer extends CountDownTimer {

    private static final long INTERVAL = TimeUnit.SECONDS.toMillis(1);

    /**
     * The time left, split into total hours, minutes and seconds.
     */
    public static class TimeHolder {

        public final long hours;
        public final long minutes;
        public final long seconds;

        public TimeHolder(long millis) {
            long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(millis, 0));
            hours = totalSeconds / 3600;
            minutes = (totalSeconds % 3600) / 60;
            seconds = totalSeconds % 60;
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
    }

    public TrialCountDownTimer(long millisInFuture) {
        super(millisInFuture, INTERVAL);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        updateTimerView(new TimeHolder(millisUntilFinished));
    }

    public abstract void updateTimerView(@NonNull TimeHolder timeHolder);
}
