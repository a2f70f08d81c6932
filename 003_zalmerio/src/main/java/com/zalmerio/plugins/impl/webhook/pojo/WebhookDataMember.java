/*
 * Holds a webhook member's id, name, webhook, routing key and sendSysAlert flag, and defines
 * equality over all five with a matching hashCode.
 */
package com.zalmerio.plugins.impl.webhook.pojo;

import java.util.Objects;

/**
 * a webhook target (member) that alerts are sent to; members are compared by all of their details.
 */
public class WebhookDataMember {

    private String id;
    private String name;
    private String webhook;
    private String routingKey;
    private boolean sendSysAlert;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebhook() {
        return webhook;
    }

    public void setWebhook(String webhook) {
        this.webhook = webhook;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public boolean isSendSysAlert() {
        return sendSysAlert;
    }

    public void setSendSysAlert(boolean sendSysAlert) {
        this.sendSysAlert = sendSysAlert;
    }

    /**
     * instanceof lets a subclass instance equal this one. Objects.equals counts two nulls as
     * equal, so two new members with nothing set are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WebhookDataMember)) {
            return false;
        }
        WebhookDataMember that = (WebhookDataMember) o;
        // Every field must match: two members with the same id but different names are not equal.
        return sendSysAlert == that.sendSysAlert && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(webhook, that.webhook) && Objects.equals(routingKey, that.routingKey);
    }

    /**
     * Hashes the same five fields that equals compares, so equal members hash alike. If a field
     * changes on a member already held in a HashSet or used as a HashMap key, the member stays
     * under its old hash, and lookups then miss it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, webhook, routingKey, sendSysAlert);
    }
}
