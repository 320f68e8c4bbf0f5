/*
 * Hands out lazily built, process-wide Retrofit instances for the API base URL: one for POST
 * requests and one for every other method. Each Retrofit wraps an OkHttpClient derived through
 * newBuilder from one shared core client. The derived clients therefore share its connection pool
 * and dispatcher, while each adds 10-second timeouts, its own header interceptor and disabled
 * redirect following. All instances live in static fields that are built on first use and then
 * reused. The interceptors keep the application passed on that first call and read its values on
 * every request.
 */
package net.meltetro.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.meltetro.XunApplication;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    public static final String BASE_URL = "https://api.service.example:5283/";

    /**
     * Both stay null until the first request of that kind and are then reused for the life of the
     * process.
     */
    private static Retrofit retrofitPost = null;
    private static Retrofit retrofitGet = null;

    Interceptor   interceptorPost;
    Interceptor   interceptorGet;

    public static Retrofit getClient(final XunApplication application, WebService.RequestMethod requestMethod) {

        Retrofit retrofit = null;
        // Every method other than POST, including PUT or DELETE, gets the GET client and its
        // lighter headers.
        if(requestMethod.equals(WebService.RequestMethod.POST)) {
            retrofit = getClientPost(application, WebService.RequestMethod.POST);
        }
        else {
            retrofit = getClientGet(application);
        }
        return retrofit;
    }

    public static Retrofit getClientPost(final XunApplication application, WebService.RequestMethod requestMethod) {
        if (retrofitPost == null) {
            retrofitPost = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(RetrofitClient.getOkHttpClientPost(application))
                    .build();
        }

        return retrofitPost;
    }

    public static Retrofit getClientGet(final XunApplication application) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(10000, TimeUnit.MILLISECONDS);
        httpClient.readTimeout(10000, TimeUnit.MILLISECONDS);
        if (retrofitGet == null) {
            retrofitGet = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(RetrofitClient.getOkHttpClientGet(application))
                    .build();
        }
        return retrofitGet;
    }

    private static OkHttpClient okHttpClient;
    private static OkHttpClient okHttpClientPost;
    private static OkHttpClient okHttpClientGet;

    /**
     * Root client whose pool and dispatcher both derived clients share through newBuilder.
     */
    private static OkHttpClient getCoreOkHttpClient() {
        if(okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    private static OkHttpClient getOkHttpClientPost(final XunApplication application) {

        if (okHttpClientPost == null) {
            okHttpClientPost = RetrofitClient.getCoreOkHttpClient().newBuilder()
                    .readTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();

                            // header() replaces any existing value with the same name, so these
                            // values override headers declared on a Retrofit interface.
                            // Re-applying the original method and body keeps the request unchanged
                            // apart from its headers.
                            Request.Builder requestBuilder = original.newBuilder()
                                    .header("User-Agent", application.getUserAgent())
                                    .header("Content-Type", "application/json; charset=utf-8")
                                    .header("X-Xun-Token", application.getPassword())
                                    .header("X-Dev-Os", "1")
                                    .header("X-App-Version", "1.0.193(1)")
                                    .method(original.method(), original.body());

                            Request request = requestBuilder.build();
                            return chain.proceed(request);
                        }
                    }).followRedirects(false)
                    .build();
        }

        return okHttpClientPost;
    }

    private static OkHttpClient getOkHttpClientGet(final XunApplication application) {
        if(okHttpClientGet == null) {
            okHttpClientGet = RetrofitClient.getCoreOkHttpClient().newBuilder()
                    .readTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();

                            // GET requests carry only user agent and content type; the token, OS
                            // and app-version headers are added only on the POST client.
                            Request.Builder requestBuilder = original.newBuilder()
                                    .header("User-Agent", application.getUserAgent())
                                    .header("Content-Type", "application/json; charset=utf-8")
                                    .method(original.method(), original.body());

                            Request request = requestBuilder.build();

                            return chain.proceed(request);
                        }
                    }).followRedirects(false)
                    .build();
        }

        return okHttpClientGet;
    }
}
