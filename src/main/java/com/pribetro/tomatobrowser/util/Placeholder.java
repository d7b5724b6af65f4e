/*
 * Declares an empty public class with no fields or methods.
 */
package com.pribetro.tomatobrowser.util;

public class Placeholder {
}
