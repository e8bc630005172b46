/*
 * Headers and a body string, set through ClientBuilder; the getters are package-private, so only
 * code in this package reads them.
 */
package com.fenvabex.network.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers and JSON body of one request.
 */
public class HttpRequest {
  private final Map<String, String> headers;
  private final String body;

  private HttpRequest(Map<String, String> headers, String body) {
    this.headers = headers;
    this.body = body;
  }

  Map<String, String> getHeaders() {
    return headers;
  }

  String getBody() {
    return body;
  }

  public static class ClientBuilder {
    /**
     * build hands over this same map rather than a copy, so headers added to the builder after
     * build also show in the built request.
     */
    private final Map<String, String> headers = new HashMap<>();
    private String body;

    public ClientBuilder addHeaderParams(String name, String value) {
      headers.put(name, value);
      return this;
    }

    /**
     * A later call replaces the body instead of merging; if it is never called, the body stays
     * null.
     */
    public ClientBuilder addBodyParams(String json) {
      body = json;
      return this;
    }

    public HttpRequest build() {
      return new HttpRequest(headers, body);
    }
  }
}
