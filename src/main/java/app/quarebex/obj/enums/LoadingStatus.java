/*
 * Loading states for list screens; ReviewsAdapter counts rows differently under NOTHING_TO_SHOW.
 */
package app.quarebex.obj.enums;

public enum LoadingStatus {
    NOTHING_TO_SHOW,
    LOADING,
    COMPLETED,
    WAITING_FOR_LOCATION,
    ALMOST_READY,
    FAILED,
    SEARCHING,
    DOWNLOADING_INFO,
    FAILED_DATA, 
    NO_NEW_INVITES
}
