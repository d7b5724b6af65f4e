package com.pribetro.tomatobrowser;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The host's part: a device reports its storage, so StatFs gives the free space of the disk the
 * path is on (Robolectric's own StatFs reports none unless told).
 */
@Implements(StatFs.class)
public class HostStatFs {
    private static final int BLOCK = 4096;
    private File file;

    @Implementation
    protected void __constructor__(String path) {
        file = new File(path);
    }

    @Implementation
    protected int getBlockSize() {
        return BLOCK;
    }

    @Implementation
    protected int getAvailableBlocks() {
        return (int) Math.min(file.getUsableSpace() / BLOCK, Integer.MAX_VALUE);
    }
}
