/*
 * Holds one entry of a user's message list as plain mutable state: each field has a getter and a
 * setter that store and return it unchanged, with no checks, defaults or derived values. Every
 * field stays null until it is set.
 */
package kd.bos.nocode.restapi.service.wf.pojo;

import java.util.Date;

/**
 * A workflow message or to-handle task as the message list shows it; type is a MessageType.
 */
public class MessageInfo {
    /**
     * Text ids, so the message list and the calls that take message ids as strings can use them
     * without conversion.
     */
    private String id;
    private String content;
    private String source;
    private String readState;
    private String entityNumber;
    private String businessKey;
    private String procInstId;
    private String procDefId;
    private String nodeBusinessKey;
    private String nodeEntityNumber;
    private String activityId;
    private String appId;
    /**
     * The Date is kept and returned by reference, so a caller that changes the Date object after
     * setting it also changes this entry.
     */
    private Date createDate;
    /**
     * Stored as text rather than an enum, so any string is accepted here and nothing checks it
     * against MessageType.
     */
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getReadState() {
        return readState;
    }

    public void setReadState(String readState) {
        this.readState = readState;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    public String getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(String procDefId) {
        this.procDefId = procDefId;
    }

    public String getNodeBusinessKey() {
        return nodeBusinessKey;
    }

    public void setNodeBusinessKey(String nodeBusinessKey) {
        this.nodeBusinessKey = nodeBusinessKey;
    }

    public String getNodeEntityNumber() {
        return nodeEntityNumber;
    }

    public void setNodeEntityNumber(String nodeEntityNumber) {
        this.nodeEntityNumber = nodeEntityNumber;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
