/*
 * Holds the foreground notification settings that BaseZapr.enableSdkInForeground checks and
 * stores; that method reads every field except the title, which is kept here but never stored.
 */
package com.zalteza.zapr.datasdk;

@SuppressWarnings("unused")
public class NotificationDetails {
    /**
     * Must be non-empty, together with notificationChannelName, for enableSdkInForeground to
     * accept the object on Android O and later.
     */
    private String notificationChannelId;
    private String notificationChannelName;
    private String notificationText;
    private String notificationActionActivity;
    private String notificationTitle;
    /**
     * Zero is the int default and counts as unset: enableSdkInForeground refuses foreground mode
     * when this or notificationId is 0 and queues the disable write.
     */
    private int notificationIconResourceId;
    private int notificationId;


    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public void setNotificationChannelId(String notificationChannelId) {
        this.notificationChannelId = notificationChannelId;
    }

    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    public void setNotificationChannelName(String notificationChannelName) {
        this.notificationChannelName = notificationChannelName;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public int getNotificationIconResourceId() {
        return notificationIconResourceId;
    }

    public void setNotificationIconResourceId(int notificationIconResourceId) {
        this.notificationIconResourceId = notificationIconResourceId;
    }

    public String getNotificationActionActivity() {
        return notificationActionActivity;
    }

    public void setNotificationActionActivity(String notificationActionActivity) {
        this.notificationActionActivity = notificationActionActivity;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
