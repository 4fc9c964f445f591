/*
 * Lets the writer of an archive stop early. The writer asks the signal between entries, and a
 * signal that is set answers by throwing, so the half-written archive is abandoned like any other
 * failed write.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import java.io.IOException;

@FunctionalInterface
interface CancellationSignal {

    /**
     * Returns normally while the work may go on, and throws once it has been cancelled.
     */
    void checkCancelled() throws IOException;

}
