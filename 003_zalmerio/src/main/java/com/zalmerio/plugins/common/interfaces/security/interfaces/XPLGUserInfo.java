/*
 * Holds a user's name, display name and description text.
 */
package com.zalmerio.plugins.common.interfaces.security.interfaces;

public class XPLGUserInfo {
    protected String name;
    protected String displayName;
    protected String desc;
}
