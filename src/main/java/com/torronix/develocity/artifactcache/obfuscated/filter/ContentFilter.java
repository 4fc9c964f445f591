/*
 * Decides per absolute file path whether restored or stored content is kept.
 */
package com.torronix.develocity.artifactcache.obfuscated.filter;

import java.nio.file.Path;

public interface ContentFilter {

    boolean accepts(Path absolutePath);

}
