package com.pribetro.tomatobrowser.net;

/**
 * Held weakly by {@link WeakCallbackDrawable}.
 */
public interface ImageSource {
    /**
     * Get the image URL
     * @return image URL
     */
    String getImageUrl();
}
