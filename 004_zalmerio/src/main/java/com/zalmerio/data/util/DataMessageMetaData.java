/*
 * Declares an empty class that carries no state or behaviour.
 */
package com.zalmerio.data.util;

public class DataMessageMetaData {

}
