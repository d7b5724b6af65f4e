/*
 * Accepts only file names with the "cache_" prefix that DiskCache.buildPath gives cache files.
 */
package com.pribetro.tomatobrowser.util;

import java.io.File;
import java.io.FilenameFilter;

class CacheFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("cache_");
    }
}
