/*
 * Marker for JFR event types that describe network activity, so they can be picked out as a group.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import jdk.jfr.MetadataDefinition;

@MetadataDefinition
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NetworkEvent {
}
