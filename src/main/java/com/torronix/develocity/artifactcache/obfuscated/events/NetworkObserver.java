/*
 * Receives a request's protocol and attempt number and reports its attempt duration.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

public interface NetworkObserver {

  void setProtocol(String protocol);

  void setAttempt(int attempt);

  boolean shouldCommit();

  long getAttemptDuration();

}
