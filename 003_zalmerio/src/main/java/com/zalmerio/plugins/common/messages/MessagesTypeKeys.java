/*
 * Holds the string keys under which a message's parts are stored in JSON. These parts are header,
 * content and footer, the link with its title and description, recipients, source module, data
 * members, custom targets and custom fields.
 */
package com.zalmerio.plugins.common.messages;

//Json key identifiers for the message properties
public class MessagesTypeKeys {
    public static final String HEADER = "header";
    public static final String CONTENT = "content";
    public static final String FOOTER = "footer";
    public static final String LINK = "link";
    public static final String LINK_TITLE = "linkTitle";
    public static final String LINK_DESCRIPTION = "linkDescription";
    public static final String RECIPIENTS = "recipients";
    public static final String SOURCE_MODULE = "sourceModule";
    /**
     * The JSON key text ends in an Id suffix that the constant's name does not have.
     */
    public static final String DATA_MEMBERS = "dataMembersId";
    public static final String CUSTOM_TARGETS = "customTargets";
    public static final String CUSTOM_FIELDS = "customFields";
}
