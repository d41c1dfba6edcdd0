package com.qualadex.android.model.user;

import com.google.gson.GsonBuilder;

/**
 * Base of the request bodies sent to the backend: the body is the JSON of the exposed fields.
 */
public class BaseSerializer {

	@Override
	public String toString() {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}
}
