/*
 * Receives a request's protocol and attempt number and reports the operation ID that ties its
 * HTTP exchanges to it.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

public interface NetworkObserver {

  void setProtocol(String protocol);

  void setAttempt(int attempt);

  boolean shouldCommit();

  long getOperationId();

}
