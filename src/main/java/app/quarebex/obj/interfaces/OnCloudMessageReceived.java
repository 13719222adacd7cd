/*
 * Callbacks that NotificationReceiver calls for an accepted invite, a denied invite, a chat
 * message or a new invite.
 */
package app.quarebex.obj.interfaces;

public interface OnCloudMessageReceived {
    void onInviteAccepted(String resultId, String chatId);
    void onInviteDenied(String resultId);
    void onMessage(String[] data);
    void onNotification(String inviteId);
}
