/*
 * Records a refresh of one content element type as a JFR event. It holds the type's name, its
 * inception date and size, its current size, a generation number and a free-text reason.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timestamp;

@Category({"Develocity", "Refresh"})
@Label("Content Type Refresh")
@Description("Event that tracks the refresh of a content element type.")
@Name(ContentTypeRefreshEvent.EVENT_NAME)
@StackTrace(false)
public class ContentTypeRefreshEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ContentTypeRefresh";

    // Unlike most Strings in these events, this one carries no @Nullable, so callers are expected
    // to set it.
    @Label("Content Name")
    @Name("contentName")
    public String contentName;

    // A @Timestamp long with no unit given is read by JFR as milliseconds since the epoch.
    @Label("Inception Date")
    @Timestamp
    @Name("inceptionDate")
    public long inceptionDate;

    @Label("Inception Size")
    @DataAmount
    @Name("inceptionSize")
    public long inceptionSize;

    // Comparing this with inceptionSize shows the change since inception: going from 100 to 150 is
    // 50 bytes of growth.
    @Label("Current Size")
    @DataAmount
    @Name("currentSize")
    public long currentSize;

    @Label("Generation")
    @Name("generation")
    public int generation;

    @Label("Reason")
    @Name("reason")
    public String reason;

}
