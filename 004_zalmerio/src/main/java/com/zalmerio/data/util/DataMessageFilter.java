/*
 * Declares an empty class with no fields or methods.
 */
package com.zalmerio.data.util;

public class DataMessageFilter {

}
