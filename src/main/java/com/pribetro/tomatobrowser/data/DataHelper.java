package com.pribetro.tomatobrowser.data;

/**
 * Placeholder type of MainActivity's unused dataHelper field.
 */
public class DataHelper {
}
