package com.fenvabex.network.callback;

/**
 * The outcome of a request, on the main thread.
 */
public interface StringCallback {
  /**
   * The answer body as a string.
   */
  void onSuccess(String response);

  /**
   * @param throwable retrofit2.HttpException for a non-2xx answer, else the transport's exception
   */
  void onFailure(Throwable throwable);
}
