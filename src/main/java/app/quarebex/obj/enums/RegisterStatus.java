/*
 * Steps and failures of account registration. getResId maps each of the eleven constants to a
 * message string resource shown to the user, so progress steps and errors can share one display
 * path. The -1 fallback is reached only if a constant is added without a case.
 */
package app.quarebex.obj.enums;

import app.quarebex.R;

public enum  RegisterStatus {
    FAILED,
    EMAIL_USED,
    COMPLETED,
    UPLOADING_DATA,
    UPLOADING_PROFILE_PIC,
    CANNOT_CREATE,
    CANNOT_UPLOAD_DATA,
    CANNOT_UPLOAD_PICTURE,
    CREATING_ACCOUNT,
    PLEASE_WAIT,
    CANNOT_SEND_VERIFICATION;

    public int getResId(){
        switch (this){
            case CANNOT_CREATE: return R.string.could_not_create;
            case CANNOT_UPLOAD_DATA: return R.string.could_not_upload_info;
            case CANNOT_UPLOAD_PICTURE: return R.string.could_not_upload_picture;
            case COMPLETED: return R.string.completed;
            case UPLOADING_PROFILE_PIC: return R.string.uploading_picture;
            case UPLOADING_DATA: return R.string.uploading_data;
            // FAILED is shown with the cannot_contact_server message rather than its own
            // FAILED-named string.
            case FAILED: return R.string.cannot_contact_server;
            case EMAIL_USED: return R.string.email_is_used;
            case CREATING_ACCOUNT: return R.string.creating_account;
            case CANNOT_SEND_VERIFICATION: return R.string.email_verification_failed;
            case PLEASE_WAIT: return R.string.please_wait;
        }
        return -1;
    }
}
