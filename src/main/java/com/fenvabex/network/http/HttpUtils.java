package com.fenvabex.network.http;

import com.fenvabex.network.callback.StringCallback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Tag;
import retrofit2.http.Url;

/**
 * Asynchronous requests on Retrofit; callbacks come on the main thread.
 */
public final class HttpUtils {
  /**
   * Every body is sent as application/json in UTF-8.
   */
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private static HttpUtils instance;

  private final Service service;

  interface Service {
    @POST
    Observable<String> post(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body, @Tag Object tag);
  }

  private HttpUtils() {
    // Every call names its whole url; the base url is only required by Retrofit.
    service = new Retrofit.Builder()
      .baseUrl("http://localhost/")
      .addConverterFactory(ScalarsConverterFactory.create())
      .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
      .build()
      .create(Service.class);
  }

  /**
   * Synchronized lazy creation gives one shared Retrofit service.
   */
  public static synchronized HttpUtils getInstance() {
    if (instance == null) {
      instance = new HttpUtils();
    }
    return instance;
  }

  /**
   * POSTs the request's headers and JSON body as given; a non-2xx answer fails with retrofit2.HttpException.
   *
   * @param tag the OkHttp request's tag
   */
  public void post(Object tag, String url, HttpRequest request, final StringCallback callback) {
    // The call runs on the io scheduler and its callbacks run on the main thread. The scalars
    // converter hands the body over as a String.
    service.post(url, request.getHeaders(), RequestBody.create(JSON, request.getBody()), tag)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Consumer<String>() {
        @Override
        public void accept(String response) {
          callback.onSuccess(response);
        }
      }, new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
          // A non-2xx answer arrives here as retrofit2.HttpException. Transport errors arrive as
          // their own exceptions.
          callback.onFailure(throwable);
        }
      });
  }
}
