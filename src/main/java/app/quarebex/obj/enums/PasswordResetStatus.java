/*
 * Outcomes of a password reset request. getStringRes maps each of the three outcomes to a message
 * string resource and returns -1 only for a constant that has no case.
 */
package app.quarebex.obj.enums;

import app.quarebex.R;

public enum PasswordResetStatus {
    FAILED,
    ALREADY_SENT,
    SUCCESSFUL;

    public int getStringRes(){
        switch (this){
            case FAILED: return R.string.password_reset_error;
            case SUCCESSFUL: return R.string.password_reset_email;
            case ALREADY_SENT: return R.string.password_reset_already_sent;
        }
        return -1;
    }
}
