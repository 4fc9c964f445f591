/*
 * Lets picocli read storage size options such as "500MiB" through StorageSize.parse.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.enterprise.java.storage.StorageSize;

import picocli.CommandLine;

public class StorageSizeConverter implements CommandLine.ITypeConverter<StorageSize> {

    @Override
    public StorageSize convert(String value) {
        return StorageSize.parse(value);
    }
}
