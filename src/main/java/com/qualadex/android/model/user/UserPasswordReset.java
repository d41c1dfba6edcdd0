package com.qualadex.android.model.user;

import com.google.gson.annotations.Expose;

/**
 * Request body that nests its fields under a single user object. Each constructor fills only the
 * fields its endpoint reads.
 */
public class UserPasswordReset extends BaseSerializer {

	@Expose
	private final User user;

	private static class User extends BaseSerializer {

		@Expose
		private String email;

		@Expose
		private String reset_password_token;

		@Expose
		private String password;

		@Expose
		private String password_confirmation;

		static void setEmail(final User user, final String email) {
			user.email = email;
		}

		static void setPassword(final User user, final String password) {
			user.password = password;
		}

		static void setPasswordConfirmation(final User user, final String passwordConfirmation) {
			user.password_confirmation = passwordConfirmation;
		}

		static void setResetPasswordToken(final User user, final String resetPasswordToken) {
			user.reset_password_token = resetPasswordToken;
		}
	}

	/**
	 * Used to send data to forgot password endpoint
	 *
	 * @param email used to look up user's info
	 */
	public UserPasswordReset(final String email) {
		// For the forgot-password request, the token, password and confirmation stay null.
		user = new User();
		User.setEmail(user, email);
	}

	/**
	 * Used to send data to reset endpoint
	 *
	 * @param resetPasswordToken the token from the email
	 * @param password           the password the user specified to replace the current password
	 */
	public UserPasswordReset(final String resetPasswordToken, final String password) {
		user = new User();
		User.setResetPasswordToken(user, resetPasswordToken);
		User.setPassword(user, password);
		// The confirmation is given the same string as the password, so the two sent values can
		// never differ.
		User.setPasswordConfirmation(user, password);
	}

}
