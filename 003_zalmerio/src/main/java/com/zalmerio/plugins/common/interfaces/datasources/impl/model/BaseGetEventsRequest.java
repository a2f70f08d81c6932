/*
 * Empty abstract class with no members, usable only as a supertype.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl.model;

public abstract class BaseGetEventsRequest {

}
