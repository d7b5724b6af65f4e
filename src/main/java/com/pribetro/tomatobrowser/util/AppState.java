/*
 * Holds process-wide shared data in two static, mutable fields.
 */
package com.pribetro.tomatobrowser.util;

import java.util.ArrayList;

/**
 * 全局使用的数据保存
 *
 */
public class AppState {

    public static ArrayList items = null;
    public static int count = 0;

}
