package com.pribetro.tomatobrowser.net;

import android.graphics.drawable.ColorDrawable;

import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.util.ThemeUtils;

import java.lang.ref.WeakReference;

/**
 * WeakCallbackDrawable is a ColorDrawable that holds a
 * WeakReference to an ImageSource.
 *
 */
public class WeakCallbackDrawable extends ColorDrawable {

    private final WeakReference callback;

    /**
     * Creates a new WeakCallbackDrawable in the list picture background color.
     * @param callback the ImageSource to reference weakly.
     */
    public WeakCallbackDrawable(ImageSource callback) {
        // The color is resolved once here; a later theme change does not recolor this drawable.
        super(ThemeUtils.resolveThemeColor(R.attr.listview_pic_bg));
        // A weak reference keeps the drawable from holding the ImageSource alive.
        this.callback = new WeakReference(callback);
    }

    /**
     * Get the ImageSource from the WeakCallbackDrawable
     * @return the ImageSource associated with this WeakCallbackDrawable, or null once collected
     */
    public ImageSource getLoadTask() {
        // Callers must handle null once the ImageSource has been collected.
        return (ImageSource) callback.get();
    }
}
