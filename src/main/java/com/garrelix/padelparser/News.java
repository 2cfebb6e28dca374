/*
 * Declares an empty class with no fields or methods.
 */
package com.garrelix.padelparser;

public class News {
}
