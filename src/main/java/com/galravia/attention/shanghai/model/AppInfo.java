/*
 * Mutable record for one item, filled by DatabaseHelper.getInfo and read by Utils for bundles and
 * share links. The int status packs two facts: the ones digit is the attention state and a value
 * of 10 or more means read. setAppStatus decodes status into appAttentionStatus and isRead, so
 * those two stay consistent only while status is changed through setAppStatus or
 * toggleAttentionStatus.
 */
package com.galravia.attention.shanghai.model;

public class AppInfo {

    private int appId;
    private int appTypeId;
    private int appSubjectId;
    private String appGrabDate;
    private String appTypeName;
    private String appAttentionNum;
    private String appTitle;
    private String appInduction;
    private String appImage;
    private String appAQI;
    private long appPostTime;
    /**
     * Packed value: ones digit is the attention state, 10 or more means read;
     * DatabaseHelper.replaceInfo stores it as is.
     */
    private int appStatus;
    private int appAttentionStatus;
    private boolean isRead;

    public AppInfo() {
    }

    /**
     * Only id, title, type and subject are set; status starts at 0, meaning unread with attention
     * off, and the string fields stay null.
     */
    public AppInfo(int appId, String appTitle, int appTypeId, int appSubjectId) {
        this.appId = appId;
        this.appTitle = appTitle;
        this.appTypeId = appTypeId;
        this.appSubjectId = appSubjectId;
        this.appStatus = 0;
        this.appAttentionStatus = 0;
        this.isRead = false;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getAppTypeId() {
        return appTypeId;
    }

    public void setAppTypeId(int appTypeId) {
        this.appTypeId = appTypeId;
    }

    public int getAppSubjectId() {
        return appSubjectId;
    }

    public void setAppSubjectId(int appSubjectId) {
        this.appSubjectId = appSubjectId;
    }

    public String getAppGrabDate() {
        return appGrabDate;
    }

    public void setAppGrabDate(String appGrabDate) {
        this.appGrabDate = appGrabDate;
    }

    public String getAppTypeName() {
        return appTypeName;
    }

    public void setAppTypeName(String appTypeName) {
        this.appTypeName = appTypeName;
    }

    public String getAppAttentionNum() {
        return appAttentionNum;
    }

    public void setAppAttentionNum(String appAttentionNum) {
        this.appAttentionNum = appAttentionNum;
    }

    public int getAppAttentionStatus() {
        return appAttentionStatus;
    }

    public boolean isRead() {
        return isRead;
    }

    public int getAppStatus() {
        return appStatus;
    }

    /**
     * Decodes the packed value. Example: 11 gives attention 1 and read true; 3 gives attention 3
     * and read false.
     */
    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
        this.appAttentionStatus = appStatus % 10;
        this.isRead = appStatus >= 10;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getAppInduction() {
        return appInduction;
    }

    public void setAppInduction(String appInduction) {
        this.appInduction = appInduction;
    }

    public String getAppImage() {
        return appImage;
    }

    public void setAppImage(String appImage) {
        this.appImage = appImage;
    }

    public long getAppPostTime() {
        return appPostTime;
    }

    public void setAppPostTime(long appPostTime) {
        this.appPostTime = appPostTime;
    }

    /**
     * Keeps the read flag and flips attention between 1 and 1-or-not: status 10 becomes 11, 11
     * becomes 10, and an attention digit of 2 also becomes 1.
     */
    public void toggleAttentionStatus() {
        this.setAppStatus((isRead() ? 10 : 0) + (appAttentionStatus == 1 ? 0 : 1));
    }

    public String getAppAQI() {
        return appAQI;
    }

    public void setAppAQI(String appAQI) {
        this.appAQI = appAQI;
    }
}
