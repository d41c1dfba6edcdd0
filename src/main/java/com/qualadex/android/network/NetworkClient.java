/*
 * Runs HTTP requests to the backend with OkHttp and turns each outcome into a Response. A Builder
 * collects URL, method, JSON body, user credentials and sync options, then either hands a Task to
 * the singleton's fixed thread pool or calls getResponse on the caller's thread. Each Task runs
 * getResponse on a worker, gives the result to an optional PostExecuteTask there, and posts it to
 * an optional Callback on the main thread. When test Interceptors are set, getResponse answers
 * from them instead of the network, and destroy shuts the pool and drops the singleton.
 */
package com.qualadex.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.util.TimeZone;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.util.CollectionUtils;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.UserAsset;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.GzipSource;
import okio.Okio;

/**
 * Helper class for all backend communication.
 * <p>
 * All responses are an instance of {@link Response} and contain details of the response.
 * -successful - whether the request completed successfully or not.
 * -status - the HTTP response code sent back by the server.
 * -content - the response body for type String.
 * -time - the time the response was received, in seconds.
 * <p>
 * Requests run on an executor and the callback is notified on the main thread
 * once the data returns.
 * <p>
 * This class also implements the singleton pattern and the constructor is private
 * so it can only be accessed through getInstance(Context).
 */
@SuppressWarnings("ALL")
public class NetworkClient {

	/**
	 * Passed to OkHttp as the request method through toString, so each constant has to spell a
	 * valid HTTP method name.
	 */
	public enum Method {POST, GET, PUT, HEAD, PATCH, DELETE}

	/**
	 * Chooses how getResponse reads a successful body: as text into content, or as an image that
	 * is decoded and saved to storage.
	 */
	public enum Type {String, Bitmap}

	/**
	 * Media type of every request body; getResponse only ever sends bodies as JSON.
	 */
	private final static MediaType JSON = MediaType.get("application/json; charset=utf-8");

	/**
	 * The network timeout allowed for connection, read and write. In milliseconds.
	 */
	private static final int NETWORK_TIMEOUT = 30 * 1000; // 30 Seconds.

	/**
	 * The shared client, created lazily by getInstance and cleared by destroy.
	 */
	private static NetworkClient sInstance;

	/**
	 * Runs the Tasks from buildAndExecute; not final because destroy shuts it down and nulls it.
	 */
	private ExecutorService mExecutor;

	private final Context mContext;

	/**
	 * Used to track mocked network requests.
	 */
	private List<Interceptor> mInterceptors;

	/**
	 * Constructor. Only accessible through getInstance().
	 */
	private NetworkClient(final Context context) {
		// The singleton outlives any screen, so only the application context is stored, never the
		// caller's own context.
		mContext = context.getApplicationContext();
		// One thread per processor core, e.g. 8 cores give 8 threads; further tasks wait in the
		// pool's queue.
		final int numberOfThreads = Runtime.getRuntime().availableProcessors();
		Debug.v("numberOfThreads: %d", numberOfThreads);
		mExecutor = Executors.newFixedThreadPool(numberOfThreads);
	}

	/**
	 * @return the singleton instance of this class.
	 */
	public synchronized static NetworkClient getInstance(final Context context) {
		// Synchronized so two threads calling at once cannot both see null and build two clients;
		// the context passed by later calls is ignored.
		if (sInstance == null) {
			sInstance = new NetworkClient(context);
		}
		return sInstance;
	}

	/**
	 * Performs one request and turns any Exception inside it into a Response instead of
	 * propagating: mocked answers come from interceptors, failures map to status 999 or 400, and
	 * HTTP errors keep their code with successful false. The body is read fully here, before the
	 * finally block closes the connection.
	 */
	@SuppressWarnings("ConstantConditions")
	@NonNull
	@WorkerThread
	private Response getResponse(@NonNull final String url,
	                             @NonNull final Method method,
	                             @Nullable final String requestBody,
	                             @NonNull final NetworkClient.Type type,
	                             @Nullable final UserAsset userAsset, @Nullable final Long lastUpdatedAt, @Nullable final Boolean onlyActive) {
		Debug.v("url: %s, method: %s, requestBody: %s, userAsset: %s", url, method, requestBody, userAsset);
		final Response response = new Response();
		okhttp3.Response okHttpResponse = null;
		try {
			// If mocked interceptors are set simulate the response for them.
			if (!CollectionUtils.isEmpty(mInterceptors)) {
				// The first interceptor in list order whose URL is null or equal to this URL
				// answers; if none matches, the empty Response is still returned and no request is
				// sent.
				for (final Interceptor interceptor : mInterceptors) {
					if (interceptor.mRequestUrl != null && !interceptor.mRequestUrl.equals(url)) {
						continue;
					}
					response.content = interceptor.getMockedResponse();
					// Only exactly 200 counts as success, so a mocked 201 or 204 reaches the
					// failed listeners.
					response.successful = HttpURLConnection.HTTP_OK == interceptor.mResponseCode;
					response.status = interceptor.mResponseCode;
					// A URL-less interceptor is single use and is removed after answering, while
					// one tied to a URL stays for every matching request. Removing inside the loop
					// works only because break follows at once and the iterator is never advanced
					// again.
					if (interceptor.mRequestUrl == null) {
						mInterceptors.remove(interceptor);
					}
					break;
				}
				return response;
			}
			// The client.
			final OkHttpClient client;
			// A new OkHttpClient is built for each request, each with the same connect, read and
			// write limits.
			client = new OkHttpClient.Builder()
					.connectTimeout(NETWORK_TIMEOUT, TimeUnit.MILLISECONDS)
					.readTimeout(NETWORK_TIMEOUT, TimeUnit.MILLISECONDS)
					.writeTimeout(NETWORK_TIMEOUT, TimeUnit.MILLISECONDS)
					.build();

			// The request.
			final Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			// The method is applied with its body. Without one, DELETE and HEAD are applied alone
			// and the others keep OkHttp's default GET.
			if (requestBody != null) {
				final RequestBody body = RequestBody.create(requestBody, JSON);
				requestBuilder.method(method.toString(), body);
			} else if (method == Method.DELETE || method == Method.HEAD) {
				requestBuilder.method(method.toString(), null);
			}

			// Common headers.
			requestBuilder.addHeader(mContext.getString(R.string.api_header_connection), mContext.getString(R.string.api_header_connection_keep_alive));
			requestBuilder.addHeader(mContext.getString(R.string.api_header_connection), mContext.getString(R.string.api_header_connection_close));
			// Accept and Content-Type is now the same.
			requestBuilder.addHeader(mContext.getString(R.string.api_header_accept), mContext.getString(R.string.api_header_accept_application_json));
			// Because Accept-Encoding is set by hand, OkHttp leaves gzip bodies compressed, which
			// is why the String branch below unzips them itself.
			requestBuilder.addHeader(mContext.getString(R.string.api_header_accept_encoding), mContext.getString(R.string.api_header_accept_encoding_gzip));
			requestBuilder.addHeader(mContext.getString(R.string.api_header_content_type), mContext.getString(R.string.api_header_accept_application_json));
			requestBuilder.addHeader(mContext.getString(R.string.api_header_hlt_app_id), String.valueOf(15));
			requestBuilder.addHeader(mContext.getString(R.string.api_header_platform), mContext.getString(R.string.api_header_platform_android));
			requestBuilder.addHeader(mContext.getString(R.string.api_header_build_type), "production");
			requestBuilder.addHeader(mContext.getString(R.string.api_header_app_version), "8.13.6513");
			requestBuilder.addHeader(mContext.getString(R.string.api_header_hlt_paging), mContext.getString(R.string.api_header_hlt_paging_true));
			requestBuilder.addHeader(mContext.getString(R.string.api_header_hlt_build), mContext.getString(R.string.api_header_hlt_build_true));
			// The device identifier header is sent only once Analytics holds ad info.
			if (Analytics.getInstance().mAdInfo !=null) {
				requestBuilder.addHeader(mContext.getString(R.string.api_header_device_identifier), Analytics.getInstance().mAdInfo.id);
			}

			// Authentication headers.
			if (userAsset != null) {
				// Email and token are each added only when present, so a UserAsset with neither
				// sends no credentials.
				if (userAsset.getEmail() != null) {
					requestBuilder.addHeader(mContext.getString(R.string.api_header_x_user_email), userAsset.getEmail());
				}
				if (userAsset.getAuthenticationToken() != null) {
					requestBuilder.addHeader(mContext.getString(R.string.api_header_x_user_token), userAsset.getAuthenticationToken());
				}
			}
			// Sync headers.
			if (lastUpdatedAt != null) {
				// Sent as the decimal text of the Long, e.g. 1500 becomes "1500".
				requestBuilder.addHeader(mContext.getString(R.string.api_header_hlt_last_updated_at), lastUpdatedAt.toString());
			}
			// Null and false both leave the only-active header out.
			if (onlyActive != null && onlyActive) {
				requestBuilder.addHeader(mContext.getString(R.string.api_header_hlt_only_active), mContext.getString(R.string.api_header_hlt_only_active_true));
			}

			requestBuilder.addHeader(mContext.getString(R.string.api_header_hlt_user_time_zone), TimeZone.getDefault().getID());

			// Execute.
			okHttpResponse = client.newCall(requestBuilder.build()).execute();

			Debug.v("okHttpResponse: %s", okHttpResponse);
			response.status = okHttpResponse.code();
			// Assigns and tests in one step, so successful mirrors OkHttp's 2xx check; for other
			// codes only status is set and content and time stay as the new Response had them.
			if (response.successful = okHttpResponse.isSuccessful()) {
				// Milliseconds to whole seconds by integer division, e.g. 5999 ms gives 5.
				response.time = okHttpResponse.receivedResponseAtMillis() / 1000L;
				if (okHttpResponse.body() != null) {
					switch (type) {
						case Bitmap:
							final InputStream inputStream = okHttpResponse.body().byteStream();
							final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							Debug.v("Image downloaded: %s", bitmap == null ? "null" : "w: " + bitmap.getWidth() + ", h: " + bitmap.getHeight());
							if (bitmap != null) {
								// A decoded image is saved in the external image directory under a
								// name from Utils.SHA1 of the URL, and the save result replaces
								// successful; without a bitmap or a directory, successful keeps
								// the HTTP result.
								final File dir = Utils.getExternalStorageImageDirectory(mContext);
								if (dir != null) {
									response.successful = Utils.saveImage(bitmap, dir.getAbsolutePath() + "/" + Utils.SHA1(url));
								}
							}
							break;
						case String:
							final String contentEncoding = okHttpResponse.header(mContext.getString(R.string.api_header_content_encoding));
							Debug.v("http header: %s", contentEncoding);
							// equalsIgnoreCase returns false for a missing header, so a response
							// without Content-Encoding is read as plain text.
							if (mContext.getString(R.string.api_header_accept_encoding_gzip).equalsIgnoreCase(contentEncoding)) {
								final GzipSource source = new GzipSource(okHttpResponse.body().source());
								// GzipSource inflates the raw body and readUtf8 reads it whole
								// into content.
								response.content = Okio.buffer(source).readUtf8();
								source.close();
							} else {
								response.content = okHttpResponse.body().string();
							}
							break;

					}
				}
			}
			Debug.v("response: %s", response);
		} catch (final UnknownHostException e) {
			// An unresolvable host is reported with status 999 and a user-facing message in
			// content; this catch has to stay before the general one, since Java rejects a
			// subclass catch placed after its superclass.
			Debug.v("No internet connection. %s", e);
			response.successful = false;
			response.status = 999;
			response.content = mContext.getString(R.string.check_your_internet_connection);
			response.time = 0L;
		} catch (final Exception e) {
			// Any other failure, such as an I/O error or timeout, becomes a 400 with a generic
			// message and is tracked as an analytics event carrying the exception text.
			Debug.e(e);
			response.successful = false;
			response.status = HttpURLConnection.HTTP_BAD_REQUEST;
			response.content = mContext.getString(R.string.api_bad_request);
			response.time = 0L;

			final HashMap<String, String> properties = new HashMap<>();
			properties.put(mContext.getString(R.string.property_error), e.toString());
			Analytics.getInstance().trackEvent(R.string.event_http_client_error, properties);
		} finally {
			// Whatever the status or a failure to read it, the body gives its connection back.
			if (okHttpResponse != null) {
				okHttpResponse.close();
			}
		}
		return response;
	}

	/**
	 * Set {@link Interceptor}'s objects.
	 * <p>
	 * This allows mocking network requests and return specified data in their place.
	 * Makes UI unit tests possible, since UI must receive network data as input
	 * to present its output.
	 *
	 * @param interceptors Variable arguments of {@link Interceptor} to mock network requests.
	 */
	@VisibleForTesting
	public void setInterceptor(final Interceptor... interceptors) {
		// The varargs are copied into an ArrayList because getResponse removes used interceptors,
		// which the fixed-size list from Arrays.asList would refuse; a new call replaces the
		// previous set rather than adding to it.
		mInterceptors = new ArrayList<>(Arrays.asList(interceptors));
	}


	/**
	 * Clears the singleton so the next getInstance builds a fresh client. Tasks already handed to
	 * the old executor still run, and then its threads end.
	 */
	public void destroy() {
		mInterceptors = null;
		// Later Builders call getInstance and so get a new client with its own pool; this pool
		// accepts no more tasks.
		mExecutor.shutdown();
		mExecutor = null;
		sInstance = null;
	}

	/**
	 * Collects one request's settings and either queues the request or runs it at once; defaults
	 * are GET, String and an empty URL, and every setter returns this for chaining.
	 */
	public static class Builder {
		private final Context mContext;

		private NetworkClient.Method mMethod = NetworkClient.Method.GET;

		private NetworkClient.Type mType = NetworkClient.Type.String;

		private String mUrl = "";

		private String mRequestBody;

		private UserAsset mUserAsset;

		private Long mLastUpdatedAt;

		private Boolean mOnlyActive;

		private NetworkClient.PostExecuteTask mPostExecuteTask = null;

		private NetworkClient.Callback mCallback = null;

		public Builder(final Context context) {
			mContext = context;
		}

		/**
		 * Queues a Task on the singleton's pool and returns the client at once. The
		 * PostExecuteTask runs first on the worker thread, then the Callback runs on the main
		 * thread with the same Response, each getting success or failed from response.successful.
		 */
		public NetworkClient buildAndExecute() {
			final NetworkClient networkClient = NetworkClient.getInstance(mContext.getApplicationContext());
			// The request settings are copied into the Task here, but the two listeners are read
			// from this Builder only when the result arrives.
			networkClient.mExecutor.execute(new Task(networkClient, mUrl, mMethod, mRequestBody, mType, mUserAsset, mLastUpdatedAt, mOnlyActive) {
				@Override
				protected void onPostExecute(final Response response) {
					if (mPostExecuteTask != null) {
						if (response.successful) {
							mPostExecuteTask.success(response);
						} else {
							mPostExecuteTask.failed(response);
						}
					}
				}

				@Override
				protected void publishResults(final Response response) {
					if (mCallback != null) {
						if (response.successful) {
							mCallback.success(response);
						} else {
							mCallback.failed(response);
						}
					}
				}
			});
			return networkClient;
		}

		/**
		 * Runs getResponse on the calling thread and blocks until it finishes; no listeners are
		 * called and the Response is returned directly.
		 */
		public Response buildAndRunSynchronously() {
			return NetworkClient.getInstance(mContext.getApplicationContext()).getResponse(mUrl, mMethod, mRequestBody, mType, mUserAsset, mLastUpdatedAt, mOnlyActive);
		}

		public NetworkClient.Builder setCallback(final NetworkClient.Callback callback) {
			mCallback = callback;
			return this;
		}

		public NetworkClient.Builder setLastUpdatedAt(final Long lastUpdatedAt) {
			mLastUpdatedAt = lastUpdatedAt;
			return this;
		}

		public NetworkClient.Builder setMethod(final NetworkClient.Method method) {
			mMethod = method;
			return this;
		}

		@SuppressWarnings("unused")
		public NetworkClient.Builder setOnlyActive(final Boolean onlyActive) {
			mOnlyActive = onlyActive;
			return this;
		}

		public NetworkClient.Builder setPostExecuteTask(final NetworkClient.PostExecuteTask postExecuteTask) {
			mPostExecuteTask = postExecuteTask;
			return this;
		}

		public NetworkClient.Builder setRequestBody(final String requestBody) {
			mRequestBody = requestBody;
			return this;
		}

		public NetworkClient.Builder setType(final NetworkClient.Type type) {
			mType = type;
			return this;
		}

		public NetworkClient.Builder setUrl(final String url) {
			mUrl = url;
			return this;
		}

		public NetworkClient.Builder setUserAsset(final UserAsset userAsset) {
			mUserAsset = userAsset;
			return this;
		}
	}

	protected static class Task implements Runnable {

		/**
		 * Bound to the main looper, so a Task can be built on any thread and still delivers
		 * publishResults on the main thread.
		 */
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		private final NetworkClient mNetworkClient;

		private final String mUrl;

		private final Method mMethod;

		private final String mRequestBody;

		private final Type mType;

		private final UserAsset mUserAsset;

		private final Long mLastUpdatedAt;

		private final Boolean mOnlyActive;

		Task(final NetworkClient networkClient, final String url, final NetworkClient.Method method, final String requestBody, final NetworkClient.Type type, final UserAsset userAsset, final Long lastUpdatedAt, final Boolean onlyActive) {
			mNetworkClient = networkClient;
			mUrl = url;
			mMethod = method;
			mRequestBody = requestBody;
			mType = type;
			mUserAsset = userAsset;
			mLastUpdatedAt = lastUpdatedAt;
			mOnlyActive = onlyActive;
		}

		/**
		 * Fetches on the pool thread, calls onPostExecute there, then posts publishResults to the
		 * main thread without waiting for it to run.
		 */
		@Override
		public void run() {
			Debug.v();

			final Response response = mNetworkClient.getResponse(mUrl, mMethod, mRequestBody, mType, mUserAsset, mLastUpdatedAt, mOnlyActive);
			onPostExecute(response);
			mHandler.post(() -> publishResults(response));
		}

		/**
		 * Hook for subclasses, run on the worker thread before the main-thread post; by default it
		 * does nothing.
		 */
		@SuppressWarnings("EmptyMethod")
		@WorkerThread
		protected void onPostExecute(final Response response) {

		}

		/**
		 * Hook for subclasses, run on the main thread after onPostExecute has returned; by default
		 * it does nothing.
		 */
		@MainThread
		protected void publishResults(final Response response) {

		}
	}

	/**
	 * For use with both tests and mocking individual background network operation.
	 */
	public static class Interceptor {
		private String mMockedResponse;

		/**
		 * Null matches any URL and makes the interceptor single use; otherwise only an exactly
		 * equal URL matches.
		 */
		private String mRequestUrl;

		private int mResponseCode;

		/**
		 * Answers the next request for any URL once, with status 200 and null content.
		 */
		public Interceptor() {
			this(null, null, HttpURLConnection.HTTP_OK);
		}

		public Interceptor(final String mockedResponse) {
			this(mockedResponse, null);
		}

		public Interceptor(final String mockedResponse, final String requestUrl) {
			this(mockedResponse, requestUrl, HttpURLConnection.HTTP_OK);
		}

		public Interceptor(String mockedResponse, String requestUrl, int responseCode) {
			Debug.v("responseCode: %d, requestUrl: %s, mockedResponse: %s", responseCode, requestUrl, mockedResponse);

			mMockedResponse = mockedResponse;
			mRequestUrl = requestUrl;
			mResponseCode = responseCode;
		}

		public String getMockedResponse() {
			return mMockedResponse;
		}

		public String getRequestUrl() {
			return mRequestUrl;
		}

		public int getResponseCode() {
			return mResponseCode;
		}

		public void setMockedResponse(final String mockedResponse) {
			Debug.v("mockedResponse: %s", mockedResponse);

			mMockedResponse = mockedResponse;
		}

		public void setRequestUrl(final String requestUrl) {
			Debug.v("requestUrl: %s", requestUrl);

			mRequestUrl = requestUrl;
		}

		public void setResponseCode(final int responseCode) {
			Debug.v("responseCode: %d", responseCode);

			mResponseCode = responseCode;
		}
	}

	/**
	 * Listener called on the pool thread before the main-thread Callback, with the method chosen
	 * by response.successful.
	 */
	public interface PostExecuteTask {
		void success(Response response);

		void failed(Response response);
	}

	/**
	 * Listener called on the main thread once the result is posted, so it may update UI.
	 */
	public interface Callback {
		void success(Response response);

		void failed(Response response);
	}
}
