/*
 * Builds a registration payload: a nested user object with first name, email, password and
 * password confirmation, each marked @Expose for Gson.
 */
package com.qualadex.android.model.user;

import com.google.gson.annotations.Expose;

public class UserRegistration extends BaseSerializer {

	@Expose
	private final User user;

	private static class User extends BaseSerializer {

		@Expose
		private String first_name;

		@Expose
		private String email;

		@Expose
		private String password;

		@Expose
		private String password_confirmation;

		static void setEmail(final User user, final String email) {
			user.email = email;
		}

		static void setFirstName(final User user, final String firstName) {
			user.first_name = firstName;
		}

		static void setPassword(final User user, final String password) {
			user.password = password;
		}

		static void setPasswordConfirmation(final User user, final String passwordConfirmation) {
			user.password_confirmation = passwordConfirmation;
		}
	}

	public UserRegistration(final String firstName, final String email, final String password) {
		user = new User();
		User.setFirstName(user, firstName);
		User.setEmail(user, email);
		User.setPassword(user, password);
		// The confirmation is filled from the same password argument, so the two fields always
		// match and callers pass the password only once.
		User.setPasswordConfirmation(user, password);
	}

}
