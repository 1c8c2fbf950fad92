/*
 * Builds and caches the Retrofit REST service that the SDK's API classes call. It sits on an
 * OkHttp client whose requests pass through three interceptors in order: one adds app and device
 * headers, one adds a SHA-512 signature and timestamp and retries transport failures, and one
 * logs. App identity (package, label, version name and code) is read once in the constructor and
 * reused in every request. Timeouts and tokens come from a lazily created SdkPreferences.
 * updateTimeouts drops the cached service so the next build uses new values, and results reach
 * callbacks on the Android main thread.
 */
package com.callebex.sdk.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callebex.sdk.api.serializer.DateTimeSerializer;
import com.callebex.sdk.api.serializer.OtaApiUnwrapFactory;
import com.callebex.sdk.api.serializer.RestKeyListDeserializer;
import com.callebex.sdk.api.serializer.RestVehicleListDeserializer;
import com.callebex.sdk.core.tool.HashingTool;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.prefs.SdkPreferences;
import com.callebex.sdk.service.api.enumerator.Url;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import org.joda.time.DateTime;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

abstract class AbstractApi {

    protected final Context context;
    /**
     * Milliseconds added to the local clock when requests are stamped and signed. It is static, so
     * one value applies to every instance.
     */
    public static long timeOffset = 0;
    /**
     * Built on the first call to getApiService and rebuilt after updateTimeouts sets it back to
     * null.
     */
    private RestService apiService;
    private final String packageName;
    private final String appName;
    private final String versionCode;
    private final String versionName;
    private SdkPreferences sdkConfig;
    private Url endpoint;
    /**
     * Passed to the preference getters when the client is built; their results are used as
     * seconds. updateTimeouts replaces both values.
     */
    private long connectTimeout;
    private long readTimeout;

    //
    // Constructors
    //

    AbstractApi(Context context, Url endpoint, long connectTimeout, long readTimeout) {

        this.endpoint = endpoint;
        this.context = context;

        // Read once here and reused as header values for every request the service sends.
        this.packageName = this.context.getPackageName();
        this.appName = this.readAppName(context);
        this.versionCode = this.readVersionCode(context);
        this.versionName = this.readVersionName(context);

        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }


    /**
     * Falls back to "0.0" when the package manager cannot find this app's own package.
     */
    private String readVersionName(Context context) {
        try {
            PackageInfo e = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return e.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            return "0.0";
        }
    }

    /**
     * Returns the integer version code as a string, or "0" if the package lookup fails.
     */
    private String readVersionCode(Context context) {
        try {
            int e = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return Integer.toString(e);
        } catch (PackageManager.NameNotFoundException exception) {
            return "0";
        }
    }

    private String readAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;

        try {
            info = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            // Falls back to "Unknown" below
        }

        // A failed lookup leaves info null, so the name becomes "Unknown" instead of an exception
        // being thrown.
        String applicationName = info != null ? (String) pm.getApplicationLabel(info) : "Unknown";
        return applicationName;
    }

    //
    // Properties
    //

    protected SdkPreferences getSdkConfig() {
        // Created on first use and then reused, so every header and signature in this instance
        // reads the same preferences object.
        if (this.sdkConfig == null) {
            this.sdkConfig = new SdkPreferences();
        }
        return this.sdkConfig;
    }


    //
    // PROTECTED METHODS
    //

    protected synchronized RestService getApiService() {
        // Built once and cached. The method is synchronized so concurrent callers share one client
        // rather than each building their own.
        if (apiService == null) {

            OtaLogger.log(Log.DEBUG, "AbstractApi", "init OTA keys Private API on URL: " + endpoint.getUrl());

            // Interceptors run in the order they are added: headers, then signing and retry, then
            // logging. The logger therefore records the request with both the identity and the
            // signature headers attached.
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(getSdkConfig().getConnectTimeout(this.connectTimeout), TimeUnit.SECONDS)
                    .readTimeout(getSdkConfig().getReadTimeout(this.readTimeout), TimeUnit.SECONDS)
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new SignatureInterceptor())
                    .addInterceptor(loggingInterceptor)
                    .build();

            // The converter uses the gson field, so only fields marked @Expose are read or
            // written. The callback executor posts every result to the main thread.
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(endpoint.getUrl())
                    .client(okClient)
                    .callbackExecutor(new MainThreadExecutor())
                    .build();

            apiService = retrofit.create(RestService.class);
        }

        return apiService;
    }

    /**
     * Clearing the cached service before storing the new values forces getApiService to build a
     * new client with them. Code already holding the old service keeps the old timeouts.
     */
    public synchronized void updateTimeouts(int connectTimeout, int readTimeout) {
        this.apiService = null;

        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;

        getApiService();
    }


    //
    // PRIVATE ATTRIBUTES
    //

    private Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .registerTypeAdapter(DateTime.class, new DateTimeSerializer())
            .registerTypeAdapter(new KeyListTypeToken(this).getType(), new RestKeyListDeserializer())
            .registerTypeAdapter(new VehicleListTypeToken(this).getType(), new RestVehicleListDeserializer())
            .registerTypeAdapterFactory(new OtaApiUnwrapFactory())
            .create();
    /**
     * Field initializers run before the constructor body, so both gson and this interceptor exist
     * by the time getApiService needs them.
     */
    private HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogger(this));


    //
    // SDK REST API interceptors
    //

    private class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // Manufacturer and model are cut to at most 30 characters; for example, a 42-character
            // model keeps its first 30. The app name goes through sanitizeAscii because OkHttp
            // rejects header values that contain control or non-ASCII characters.
            Request.Builder requestBuilder = request.newBuilder()
                    .addHeader("auth-appId", getSdkConfig().getAppUuid())
                    .addHeader("sdk-version", "3.7.5")
                    .addHeader("mobile-os", "Android " + Build.VERSION.SDK_INT)
                    .addHeader("mobile-manufacturer", Build.MANUFACTURER.substring(0, Math.min(30, Build.MANUFACTURER.length())))
                    .addHeader("mobile-model", Build.MODEL.substring(0, Math.min(30, Build.MODEL.length())))
                    .addHeader("app-identifier", packageName)
                    .addHeader("User-Agent", String.format("%s/%s/%s", sanitizeAscii(appName), versionName, versionCode));

            request = requestBuilder.build();

            return chain.proceed(request);
        }
    }


    private class SignatureInterceptor implements Interceptor {

        /**
         * Attempt counter stored on the interceptor object and reset to zero after each request
         * leaves the retry loop.
         */
        private int retryCount = 0;

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            // The body is copied into a buffer so its UTF-8 text can be signed. A request without
            // a body signs the empty string.
            String body;
            if (request.body() != null) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                body = buffer.buffer().readUtf8();
                buffer.close();
            } else {
                body = "";
            }

            // The same shifted timestamp goes into both the signature and the auth-timestamp
            // header, so the two always match.
            long currentTimeInMillis = Calendar.getInstance().getTimeInMillis() + timeOffset;

            // URLs containing "authenticate" are signed with the device token; every other URL is
            // signed with the API token.
            Request newRequest = request.newBuilder().addHeader("auth-signature",
                    buildSignature(
                            getSdkConfig().getSdkInstanceUuid(),
                            request.url().toString().contains("authenticate") ? getSdkConfig().getTokenDevice() : getSdkConfig().getTokenApi(),
                            request.method(),
                            request.url().toString(),
                            body,
                            currentTimeInMillis
                    )
            ).addHeader("auth-timestamp", Long.toString(currentTimeInMillis)).build();

            Response response = null;
            IOException ioException = null;

            // Try up to three times.
            do {
                try {
                    response = chain.proceed(newRequest);
                } catch (IOException e) {
                    ioException = e;

                    OtaLogger.log(Log.ERROR, "AbstractApi", "Exception : " + e.getMessage() + " (retry=" + retryCount + ")");
                }
                retryCount++;
            } while (response == null && retryCount < 3);

            retryCount = 0;

            if (response == null) {
                // After three failures the last caught IOException is rethrown to OkHttp.
                throw ioException;
            } else {
                return response;
            }

        }

        private String buildSignature(String instanceUid, String token, String method, String endpoint, String body, long timestamp) {

            // Fields are joined with "+" in a fixed order. For example, a GET with no body
            // produces "...+GET+<url>++<timestamp>", where the empty body leaves two plus signs
            // side by side.
            String chain = instanceUid +
                    "+" + token +
                    "+" + method +
                    "+" + endpoint +
                    "+" + body +
                    "+" + timestamp;

            // The SHA-512 digest string from HashingTool becomes the auth-signature header value.
            chain = HashingTool.toSha512(chain);

            return chain;
        }
    }


    //
    // Inner classes
    //

    private class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so Retrofit callbacks run on the UI thread whichever thread
         * finished the call.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    }


    /**
     * Returns the input unchanged when every code point is printable ASCII (32 to 126). At the
     * first other code point it copies the prefix, then rewrites the rest, turning each
     * out-of-range code point into '?'. For example, "Café\n" becomes "Caf??". Stepping by
     * charCount makes a surrogate-pair emoji count as one code point, so it becomes a single '?'.
     */
    public static String sanitizeAscii(String content) {
        String sanitizeContent = content;
        final int length = content.length();
        for (int offset = 0; offset < length; ) {
            final int codepoint = sanitizeContent.codePointAt(offset);
            if (codepoint <= 31 || codepoint >= 127) {
                Buffer buffer = new Buffer();
                buffer.writeUtf8(sanitizeContent, 0, offset);
                for (int c = offset; c < length; ) {
                    final int codepoint2 = sanitizeContent.codePointAt(c);
                    buffer.writeUtf8CodePoint(codepoint2 > 31 && codepoint2 < 127 ? codepoint2 : '?');
                    c += Character.charCount(codepoint2);
                }
                return buffer.readUtf8();
            }
            offset += Character.charCount(codepoint);
        }
        return sanitizeContent;
    }
}
