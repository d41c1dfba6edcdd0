package com.qualadex.android.network;

import androidx.annotation.NonNull;

/**
 * The outcome of a request made by NetworkClient.
 */
public class Response {

    /**
     * Whether the request completed with a 2xx status.
     */
    public boolean successful;

    /**
     * The HTTP status, or 999 when the host could not be resolved and 400 for other failures.
     */
    public int status;

    /**
     * The body of a successful String request, or the message of a failure.
     */
    public String content;

    /**
     * When the response was received, in seconds since the epoch.
     */
    public long time;

    @NonNull
    @Override
    public String toString() {
        return "Response{successful=" + successful + ", status=" + status + ", time=" + time + ", content="
                + (content != null && content.length() > 200 ? content.substring(0, 200) + "..." : content) + "}";
    }
}
