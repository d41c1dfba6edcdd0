package com.qualadex.android.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * The assets parsed from a list response of the backend, in the order it sent them.
 */
public class ResponseData<T> {

    @NonNull
    public ArrayList<T> assets = new ArrayList<>();
}
