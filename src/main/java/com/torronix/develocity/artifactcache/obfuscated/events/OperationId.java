/*
 * JFR relational annotation for event fields that hold an operation id, so that events sharing an
 * id can be related, plus a process-wide counter that hands out those ids.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.atomic.AtomicLong;

import jdk.jfr.Label;
import jdk.jfr.MetadataDefinition;
import jdk.jfr.Name;
import jdk.jfr.Relational;

/// A JFR [jdk.jfr.MetadataDefinition] for operation ids.
///
/// Applied to event fields, the [jdk.jfr.Relational] annotation relates events that carry the same
/// operation id.
@MetadataDefinition
@Relational
@Name("com.torronix.develocity.artifactcache.cli.OperationId")
@Label("Operation ID")
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OperationId {

  /// Thread-safe generator for operation ID values.
  final class OperationIdCounter {
    /**
     * Starts at 0, so the first next() returns 1 and each later call returns one more.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    private OperationIdCounter() { }

    /// Gets the next OperationId value.
    public static long next() {
      // incrementAndGet is atomic, so concurrent callers never receive the same id.
      return OperationIdCounter.COUNTER.incrementAndGet();
    }
  }
}
