/*
 * Declares an empty public class with no fields or methods.
 */
package com.selretec.tv;

public class dumpFile {
}
