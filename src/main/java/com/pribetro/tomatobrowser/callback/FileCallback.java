/*
 * Callback interface that hands a single File result back to its caller.
 */
package com.pribetro.tomatobrowser.callback;

import java.io.File;

public interface FileCallback {
    /**
     * 文件的回调，传递过来的的File对象
     */

    public void onResult(File fileCallFile);

}
