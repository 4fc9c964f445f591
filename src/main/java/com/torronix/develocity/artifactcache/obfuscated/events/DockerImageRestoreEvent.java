/*
 * Records, as a JFR Docker event, one pass that puts restored images into the docker daemon. It
 * counts the images, how many were loaded and how many were dropped, and the parallelism used.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Docker"})
@Label("Docker Image Restore")
@Description("Event that tracks putting the restored images into the daemon: the blob checks, ordering, packing and every docker load.")
@Name(DockerImageRestoreEvent.EVENT_NAME)
@StackTrace(false)
public class DockerImageRestoreEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.DockerImageRestore";

    // All four counts are plain ints that default to 0, so an event committed before they are
    // filled shows zeros rather than missing values.
    @Label("Images")
    @Name("images")
    public int images;

    @Label("Loaded")
    @Name("loaded")
    public int loaded;

    @Label("Dropped")
    @Name("dropped")
    public int dropped;

    @Label("Parallelism")
    @Name("parallelism")
    public int parallelism;

}
