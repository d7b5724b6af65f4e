/*
 * Maps the two list item kinds to integer codes, with FAVORITE as 1 and HISTORY as 2.
 */
package com.pribetro.tomatobrowser.widget;

public enum ItemType {

    FAVORITE(1), HISTORY(2);

    private int typeCode = 0;

    private ItemType(int code){
        this.typeCode = code;
    }

    public int getCode(){
        return typeCode;
    }

    public static ItemType fromCode(int code){
        ItemType ret;
        switch(code){
            case 1:
                ret = FAVORITE;
                break;
            case 2:
                ret = HISTORY;
                break;
            // Any other code, for example fromCode(3), returns null.
            default:
                ret = null;
                break;
        }

        return ret;
    }
}
