/*
 * Packs credit counters into a nested user object whose shape depends on the constructor's reset
 * flag: an update carries current credits and their update time, and a reset also carries the
 * reset time. Both shapes extend an empty User base, so the single exposed field can hold either.
 */
package com.qualadex.android.model.user;

import com.google.gson.annotations.Expose;
import com.qualadex.android.Debug;

public class UserRateLimit extends BaseSerializer {

	@Expose
	private final User user;

	private static class User extends BaseSerializer {
	}

	/**
	 * UserUpdate and UserReset each declare their own copies of the shared credit fields, since
	 * the User base declares none.
	 */
	private static class UserUpdate extends User {

		@Expose
		private int current_credits;

		@Expose
		private long credits_updated_at;

		static void setCreditsUpdatedAt(final UserUpdate userUpdate, long creditsUpdatedAt) {
			userUpdate.credits_updated_at = creditsUpdatedAt;
		}

		static void setCurrentCredits(final UserUpdate userUpdate, int currentCredits) {
			userUpdate.current_credits = currentCredits;
		}
	}

	private static class UserReset extends User {

		@Expose
		private int current_credits;

		@Expose
		private long credits_updated_at;

		@Expose
		private long credits_reset_at;

		static void setCreditsResetAt(final UserReset userReset, long creditsResetAt) {
			userReset.credits_reset_at = creditsResetAt;
		}

		static void setCreditsUpdatedAt(final UserReset userReset, long creditsUpdatedAt) {
			userReset.credits_updated_at = creditsUpdatedAt;
		}

		static void setCurrentCredits(final UserReset userReset, int currentCredits) {
			userReset.current_credits = currentCredits;
		}
	}

	/**
	 * The flag alone picks the shape, so creditsResetAt is dropped when isReset is false; e.g.
	 * (false, 5, t, r) fills only current_credits 5 and credits_updated_at t.
	 */
	public UserRateLimit(boolean isReset, int currentCredits, long creditsUpdatedAt, long creditsResetAt) {

		Debug.v("reset: %b, current_credits: %d, credits_updated_at: %s, credits_reset_at: %s", isReset, currentCredits, creditsUpdatedAt, creditsResetAt);

		if (isReset) {
			UserReset userReset = new UserReset();
			UserReset.setCurrentCredits(userReset, currentCredits);
			UserReset.setCreditsUpdatedAt(userReset, creditsUpdatedAt);
			UserReset.setCreditsResetAt(userReset, creditsResetAt);
			user = userReset;
		} else {
			UserUpdate userUpdate = new UserUpdate();
			UserUpdate.setCurrentCredits(userUpdate, currentCredits);
			UserUpdate.setCreditsUpdatedAt(userUpdate, creditsUpdatedAt);
			user = userUpdate;
		}
	}


}
