/*
 * Four states of a quick invite request; the enum has no behaviour.
 */
package app.quarebex.obj.enums;

public enum QuickInviteStatus {
    COMPLETED,
    NO_ONLINE,
    LOADING,
    FAILED
}
