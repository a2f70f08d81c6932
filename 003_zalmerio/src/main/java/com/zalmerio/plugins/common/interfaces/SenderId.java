/*
 * Method annotation kept at runtime that gives a sender its string id.
 */
package com.zalmerio.plugins.common.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SenderId {

	String id();
}
