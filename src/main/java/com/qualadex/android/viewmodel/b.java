/*
 * Declares an empty final class with no declared members.
 */
package com.qualadex.android.viewmodel;

public final class b
{
}
