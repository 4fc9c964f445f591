/*
 * Records, as a JFR network event, the addresses resolved for the DV server and for the Edge,
 * either of which may be left null. It has no operation ID or NetworkObserver methods, so unlike
 * the download and upload events it is not tied to individual HTTP exchanges.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Network"})
@Label("Edge Locator")
@Description("Event that tracks the resolution of Edge and DV addresses.")
@Name(EdgeLocatorEvent.EVENT_NAME)
@StackTrace(false)
public class EdgeLocatorEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.EdgeLocator";

    @Nullable
    @Label("DV Address")
    @Name("dvAddress")
    public String dvAddress;

    @Nullable
    @Label("Edge Address")
    @Name("edgeAddress")
    public String edgeAddress;

}
