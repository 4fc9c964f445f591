/*
 * Armeria client decorator that sets an X-Request-Id header on every request it executes, drawing
 * a fresh value from a supplier on each call before delegating.
 */
package com.torronix.develocity.artifactcache.obfuscated.decorate;

import com.torronix.develocity.artifactcache.cli.util.InvocationIdGenerator;
import com.linecorp.armeria.client.Client;
import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.client.SimpleDecoratingClient;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;

import java.util.function.Function;
import java.util.function.Supplier;

public class RequestIdClient extends SimpleDecoratingClient<HttpRequest, HttpResponse> implements HttpClient {

  private final Supplier<String> requestIdSupplier;

  private RequestIdClient(Client<HttpRequest, HttpResponse> delegate, Supplier<String> requestIdSupplier) {
    super(delegate);
    this.requestIdSupplier = requestIdSupplier;
  }

  public static Function<? super HttpClient, RequestIdClient> decorator() {
    // Default ids come from the shared InvocationIdGenerator instance.
    return withRequestIds(InvocationIdGenerator.getInstance()::nextId);
  }

  /**
   * Package-private entry point that lets ids come from any supplier.
   */
  static Function<? super HttpClient, RequestIdClient> withRequestIds(Supplier<String> requestIds) {
    return delegate -> new RequestIdClient(delegate, requestIds);
  }

  @Override
  public HttpResponse execute(ClientRequestContext ctx, HttpRequest req) throws Exception {

    // The header is added on the context, so the request object itself is delegated as is.
    ctx.setAdditionalRequestHeader(HttpHeaderNames.X_REQUEST_ID, requestIdSupplier.get());

    return unwrap().execute(ctx, req);
  }
}
