/*
 * Pairs a compiled glob pattern with the value it resolves to.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.regex.Pattern;

record PathRule<T>(Pattern pattern, T value) {}
