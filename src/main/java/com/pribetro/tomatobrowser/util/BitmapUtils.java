/*
 * Loads image files from local disk and downloads them. downloadWithRetry makes up to three
 * attempts through ImageFetcher and removes the file left by each failed try. loadRoundedBitmap
 * decodes a local file, subsampling it when both limits are set. With a positive radius it then
 * scales the bitmap to fit the box and rounds its corners, recycling each bitmap it replaces.
 * isGif decides by file suffix alone.
 */
package com.pribetro.tomatobrowser.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pribetro.tomatobrowser.net.ImageFetcher;

import java.io.File;

public class BitmapUtils {


    /**
     * download image
     *
     * @param imageUrl
     * @param path
     */
    public static boolean downloadWithRetry(String imageUrl, String path, TaskListener listener) {
        boolean result = false;
        int now = -1;
        // The pre-increment runs the body with now at 0, 1 and 2, which gives three attempts in
        // all.
        while (++now < 3) {
            if (ImageFetcher.getInstance().download(imageUrl, path, listener)) {
                result = true;
                break;
            }
            // The file is deleted after every failed attempt, so no later attempt or caller sees a
            // partial file. After three failures the path has no file.
            new File(path).delete();
        }
        return result;
    }


    /**
     * Returns null when the cache directory is unavailable, the file is missing, decoding fails or
     * memory runs out. Otherwise it returns a bitmap that the caller now owns.
     */
    public static Bitmap loadRoundedBitmap(String localPath, int maxWidth, int maxHeight, int cornerRadius) {
        Bitmap bitmap = null;

        try{
            Logger.debug("TimeLineBitmap", "getRoundedCornerPic: " + localPath);

            if(!ImageCacheDir.isAvailable()){
                return null;
            }

            // Any other suffix gets ".jpg" appended, so "img/a" becomes "img/a.jpg" and "x.jpeg"
            // becomes "x.jpeg.jpg". The existence check below uses that changed path.
            if (!localPath.endsWith(".jpg") && !localPath.endsWith(".gif") && !localPath.endsWith(".png")){
                localPath += ".jpg";
            }

            if (!new File(localPath).exists()){
                return null;
            }

            // 设置加载图片的参数，比如缩放
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Both limits must be nonzero to subsample. A zero limit decodes the image at full
            // size.
            if(maxWidth != 0 && maxHeight != 0){
                bitmapOptions.inJustDecodeBounds = true;

                // 通过inJustDecodeBounds获取图片的宽高，不用加载图片
                BitmapFactory.decodeFile(localPath, bitmapOptions);
                bitmapOptions.inSampleSize = calculateSampleSize(bitmapOptions, maxWidth, maxHeight);
                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inPurgeable = true;
                bitmapOptions.inInputShareable = true;
            }else{
                bitmapOptions.inJustDecodeBounds = false;
            }

            bitmap = BitmapFactory.decodeFile(localPath, bitmapOptions);
            // A file that will not decode is deleted, so the next load finds no file and returns
            // null without decoding again.
            if (bitmap == null) {
                new File(localPath).delete();
                return null;
            }

            // 为加载的图片加上圆角
            if (cornerRadius > 0) {
                int[] newSize = computeScaledSize(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
                // A zero limit gives a ratio of 0 and a size of 0, so scaling is skipped and only
                // the corners are rounded.
                if (newSize[0] > 0 && newSize[1] > 0) {
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newSize[0], newSize[1], true);
                    // createScaledBitmap can return the same object when the size is unchanged.
                    // Only a distinct original is recycled, so the result is never recycled.
                    if (newBitmap != bitmap) {
                        bitmap.recycle();
                        bitmap = newBitmap;
                    }
                }

                Bitmap roundedBitmap = RoundedCornerUtils.toRoundedCorner(bitmap, cornerRadius);
                if (roundedBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = roundedBitmap;
                }
            }

            return bitmap;
        }catch(OutOfMemoryError ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 计算解码图片时的采样率
     * @param options
     * @param maxWidth 最大宽度
     * @param maxHeight
     * @return
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight){
        // Example: a 1000x800 image (width x height) with limits 300x300 gives floor(800/300)=2
        // and floor(1000/300)=3, so the larger value, 3, is chosen and rounded up to 4.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if(height > maxHeight || width > maxWidth) {
          int heightRatio = (height > maxHeight && maxHeight != 0) ? (int)Math.floor((double)height / maxHeight) : 1;
          int  widthRatio = (width > maxWidth && maxWidth != 0) ? (int)Math.floor((double)width / maxWidth) : 0;

            inSampleSize = Math.max(heightRatio,widthRatio);
        }

        // Values up to 8 round up to the next power of two (3 becomes 4, 5 becomes 8). Larger
        // values round up to a multiple of 8 (10 becomes 16, 20 becomes 24).
        if(inSampleSize <= 8 ){
            int power = 1;
            while(power < inSampleSize){
                power <<= 1;
            }
            inSampleSize = power;
        }else{
            inSampleSize = (inSampleSize + 7) / 8 * 8;
        }

        return inSampleSize;
    }

    /**
     * Uses the smaller of the two ratios, so the result fits the box and keeps the aspect ratio.
     * 400x200 into 100x100 gives 0.25 and 100x50. A 50x50 image is enlarged to 100x100.
     */
    private static int[] computeScaledSize(int width, int height, int maxWidth, int maxHeight){
        float ratio_h = (float)maxHeight / height;
        float ratio_w = (float)maxWidth / width;
        float ratio = Math.min(ratio_h, ratio_w);

        return new int[]{
                (int)(width * ratio ),
                (int)(height * ratio)
        };
    }


    /**
     * 识别当前文件是否是gif格式
     * @param path
     * @return
     */
    public static boolean isGif(String path){
        // Null or empty paths return false. The check is case-sensitive, so ".GIF" does not match.
        boolean result = false;
        if(TextUtils.isEmpty(path)){
            return result;
        }

        if(path.endsWith(".gif")){
            result = true;
        }

        return result;
    }
}
