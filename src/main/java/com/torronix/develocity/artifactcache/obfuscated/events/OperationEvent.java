/*
 * JFR event that times a named operation and flags whether it ended with a runtime exception.
 * The two record methods wrap a Runnable or a Supplier so that the event begins right
 * before the action, commits on every exit and lets exceptions propagate.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.function.Supplier;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/// Event that tracks an operation.
@Category({"Develocity", "Operations"})
@Description("Event that tracks an operation.")
@Label("Operation")
@Name(OperationEvent.EVENT_NAME)
@StackTrace(false)
public class OperationEvent extends Event {
  public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Operation";

  @Nullable
  @Name("operationName")
  @Label("Operation Name")
  @Description("The name of the operation being performed.")
  public String operationName;

  @Name("failed")
  @Label("Failed")
  @Description("Whether the operation failed.")
  public boolean failed;

  /// Runs an action while tracking it with a JFR event.
  ///
  /// The `failed` field is automatically set to `true` if the action throws.
  /// The exception is rethrown after the event is committed.
  ///
  /// @param name the name of the operation being performed
  /// @param action the operation to execute
  public static void record(final String name, final Runnable action) {
    final var operationEvent = new OperationEvent();
    operationEvent.operationName = name;
    // begin() comes after the name is set and right before the action, so the recorded duration
    // covers only the action.
    operationEvent.begin();
    try {
      action.run();
    } catch (RuntimeException t) {
      operationEvent.failed = true;
      throw t;
    } finally {
      // Committing in finally records the event on both normal and exceptional exits, after failed
      // has been set.
      operationEvent.commit();
    }
  }

  /// Runs an action while tracking it with a JFR event.
  ///
  /// The `failed` field is automatically set to `true` if the action throws.
  /// The exception is rethrown after the event is committed.
  ///
  /// @param name the name of the operation being performed
  /// @param action the operation to execute
  public static <T> T record(final String name, final Supplier<T> action) {
    final var operationEvent = new OperationEvent();
    operationEvent.operationName = name;
    operationEvent.begin();
    try {
      // The value is handed back only after finally has committed the event.
      return action.get();
    } catch (RuntimeException t) {
      operationEvent.failed = true;
      throw t;
    } finally {
      operationEvent.commit();
    }
  }
}
