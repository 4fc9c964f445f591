/*
 * Armeria client decorator that observes each HTTP request. It passes the session protocol and
 * attempt number to a NetworkObserver attached through withNetworkObserver. When JFR has the
 * connection or exchange event enabled, it fills and commits HttpConnectionEvent and
 * HttpExchangeEvent from the request log once the exchange completes. Callbacks are registered
 * before the request is delegated unchanged to the wrapped client, and authority and path values
 * pass through SensitiveDataRedactor before they are recorded.
 */
package com.torronix.develocity.artifactcache.obfuscated.decorate;

import com.torronix.develocity.artifactcache.obfuscated.events.HttpConnectionEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.HttpExchangeEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.NetworkObserver;
import com.torronix.develocity.artifactcache.obfuscated.events.SensitiveDataRedactor;
import com.linecorp.armeria.client.Client;
import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.client.RequestOptionsBuilder;
import com.linecorp.armeria.client.SimpleDecoratingClient;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;

import io.netty.util.AttributeKey;

import java.util.function.Function;

public class NetworkObservingClient extends SimpleDecoratingClient<HttpRequest, HttpResponse> implements HttpClient {

  /**
   * Request attribute key under which withNetworkObserver stores the observer; the class-name
   * prefix keeps it apart from other attributes.
   */
  private static final AttributeKey<NetworkObserver> NETWORK_OBSERVER_KEY = AttributeKey.valueOf(NetworkObservingClient.class.getName() + ".protocolConsumer");

  private NetworkObservingClient(Client<HttpRequest, HttpResponse> delegate) {
    super(delegate);
  }

  /**
   * Returns the constructor as a function so it can be placed in Armeria's decorator chain.
   */
  public static Function<? super HttpClient, NetworkObservingClient> decorator() {
    return NetworkObservingClient::new;
  }

  @Override
  public HttpResponse execute(ClientRequestContext ctx, HttpRequest req) throws Exception {
    // Null when no observer was attached to this request's options.
    var observer = ctx.attr(NETWORK_OBSERVER_KEY);
    if (observer != null) {
      // Protocol and attempt are reported once the request side is logged, without waiting for the
      // response.
      ctx.log().whenRequestComplete().thenAccept(requestLog -> {
        observer.setProtocol(requestLog.sessionProtocol().uriText());
        observer.setAttempt(requestLog.currentAttempt());
      });
    }

    // open the events in case they should be committed in the completion handler
    var exchangeEvent = new HttpExchangeEvent();
    var connectEvent = new HttpConnectionEvent();
    // The log callback is not registered at all when neither event should commit, so disabled
    // recording adds no per-request work.
    if (exchangeEvent.shouldCommit() || connectEvent.shouldCommit()) {
      ctx.log().whenComplete().thenAccept(log -> {
        var connectionTimings = log.connectionTimings();
        // A negative socket connect duration means no socket connect was timed for this request,
        // so only the exchange event is filled.
        boolean connected = connectionTimings != null && connectionTimings.socketConnectDurationNanos() >= 0;

        var requestHeaders = log.requestHeaders();
        if (connectEvent.shouldCommit() && connected) {
          connectEvent.authority = SensitiveDataRedactor.redactString(requestHeaders.authority());
          connectEvent.connectionAcquisitionDuration = connectionTimings.connectionAcquisitionDurationNanos();
          connectEvent.dnsResolutionDuration = connectionTimings.dnsResolutionDurationNanos();
          connectEvent.pendingAcquisitionDuration = connectionTimings.pendingAcquisitionDurationNanos();
          connectEvent.socketConnectDuration = connectionTimings.socketConnectDurationNanos();
          connectEvent.tlsHandshakeDuration = connectionTimings.tlsHandshakeDurationNanos();

          connectEvent.commit();
        }
        if (exchangeEvent.shouldCommit()) {
          exchangeEvent.authority = SensitiveDataRedactor.redactString(requestHeaders.authority());
          exchangeEvent.path = SensitiveDataRedactor.redactUrl(req.path());
          exchangeEvent.method = req.method().name();
          var responseHeaders = log.responseHeaders();
          exchangeEvent.requestId = requestHeaders.get(HttpHeaderNames.X_REQUEST_ID);
          exchangeEvent.responseRequestId = responseHeaders.get(HttpHeaderNames.X_REQUEST_ID);
          exchangeEvent.statusCode = responseHeaders.status().code();

          exchangeEvent.requestLength = log.requestLength();
          exchangeEvent.responseLength = log.responseLength();

          exchangeEvent.protocol = log.sessionProtocol().uriText();

          exchangeEvent.newConnection = connected;

          if (connectionTimings != null) {
            exchangeEvent.pendingAcquisitionDuration = connectionTimings.pendingAcquisitionDurationNanos();
          }
          if (observer != null) {
            exchangeEvent.operationId = observer.getOperationId();
          }
          var requestStartNanos = log.requestStartTimeNanos();
          var firstResponseByte = log.responseFirstBytesTransferredTimeNanos();
          // Example: a request start at 1,000 ns and a first response byte at 51,000 ns give a
          // time to first byte of 50,000 ns; the field keeps its default when no byte time was
          // logged.
          if (firstResponseByte != null) {
            exchangeEvent.firstBytesTransferredTimeAfter = firstResponseByte - requestStartNanos;
          }
          exchangeEvent.requestDuration = log.requestEndTimeNanos() - requestStartNanos;
          exchangeEvent.responseDuration = log.responseEndTimeNanos() - log.responseStartTimeNanos();
          exchangeEvent.totalDuration = log.responseEndTimeNanos() - requestStartNanos;


          exchangeEvent.commit();
        }
      });
      // begin() runs after the callback is registered and just before delegation, so each event's
      // duration spans the delegated call until commit in the completion handler.
      exchangeEvent.begin();
      connectEvent.begin();
    }
    return unwrap().execute(ctx, req);
  }

  /**
   * Stores the observer in the request options so execute finds it under NETWORK_OBSERVER_KEY,
   * and returns the same builder for chaining.
   */
  public static RequestOptionsBuilder withNetworkObserver(RequestOptionsBuilder requestOptionsBuilder, NetworkObserver observer) {
    requestOptionsBuilder.attr(NETWORK_OBSERVER_KEY, observer);
    return requestOptionsBuilder;
  }
}
