/*
 * Names the kinds of image the app displays, such as avatars, thumbnails and covers.
 */
package com.pribetro.tomatobrowser.util;

/**
 * 图片的种类
 *
 */
public enum ImageKind {
    avatar_small,
    avatar_large,
    picture_thumbnail,
    picture_bmiddle,
    picture_large,
    emotion,
    cover,
    map,
    detail_picture,
    fav;
}
