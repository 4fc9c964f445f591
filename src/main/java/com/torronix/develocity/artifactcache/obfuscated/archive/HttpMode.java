/*
 * How the client factory talks HTTP to the Edge: HTTP/2 with prior knowledge, HTTP/1.1 preferred,
 * or Armeria's own protocol defaults.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

public enum HttpMode {
    HTTP2_PRIOR_KNOWLEDGE,
    HTTP1_PREFERRED,
    HTTP1_COMPATIBILITY
}
