package com.qualadex.android.model.user;

import com.google.gson.annotations.Expose;

/**
 * Sign-in request body nested under user: the email and password, or the token of the Facebook or
 * Google account the user signed in with (null fields are left out).
 */
public class UserSignIn extends BaseSerializer {

	@Expose
	private final User user;

	private static class User extends BaseSerializer {

		@Expose
		private String email;

		@Expose
		private String password;

		@Expose
		private String facebook_authentication_token;

		@Expose
		private String google_authentication_token;
	}

	public UserSignIn(final String email, final String password, final String facebookAuthenticationToken, final String googleAuthenticationToken) {
		user = new User();
		user.email = email;
		user.password = password;
		user.facebook_authentication_token = facebookAuthenticationToken;
		user.google_authentication_token = googleAuthenticationToken;
	}

}
