/*
 * Holds one phone number inside a nested user object, whose field is marked @Expose for Gson
 * serialization.
 */
package com.qualadex.android.model.user;

import com.google.gson.annotations.Expose;

public class UserPhone extends BaseSerializer {

	@Expose
	private final User user;

	private static class User extends BaseSerializer {

		@Expose
		private String phone;

		static void setPhone(final User user, final String phone) {
			user.phone = phone;
		}
	}

	public UserPhone(final String phone) {
		user = new User();
		User.setPhone(user, phone);
	}

}
