/*
 * An ImageView for one item of a grid. Its constructor sets it to center its image without
 * scaling, to adjust its bounds to the image, and to take focus in touch mode too. It holds the
 * item's column and row, a file name, and a width and height, which other code sets and reads
 * back.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FallView extends ImageView {

    private int columnIndex;
    private int rowIndex;
    private String fileName;
    private int itemWidth;
    private int itemHeight;

    private Handler viewHandler;
    private Context context;

    public FallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupView();
    }

    private void setupView() {
        // CENTER draws the image at its own size and crops it when it is larger than the view.
        setScaleType(ScaleType.CENTER);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setAdjustViewBounds(true);
    }

    public Handler getViewHandler() {
        return viewHandler;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) { // 在第几列
        this.columnIndex = columnIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) { // 在第几行
        this.rowIndex = rowIndex;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    /**
     * Also sets the height, which makes the item square; call setItemHeight afterwards for a
     * different height. E.g. setItemWidth(120) gives 120 by 120.
     */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

}
