/*
 * A serializable record of a meeting invitation from fromUID to toUID. It carries the meeting time
 * and date as strings, a reason, the related Meeter and an id. time is epoch millis and getDate
 * exposes it as a Date. loading and show are flags set and read by callers. The no-argument
 * constructor plus setters let the object be filled field by field.
 */
package app.quarebex.obj;

import java.io.Serializable;
import java.util.Date;

public class Invitation implements Serializable {


    /**
     * Acceptance flag, exposed through isAccept and setAccept.
     */
    private boolean accept;
    private String meetTime;
    private String meetDate;
    private String fromUID;
    private String toUID;
    private String reason;
    /**
     * Meeter implements Serializable, so this field does not stop an Invitation from being
     * serialized.
     */
    private Meeter meeter;
    private String id;
    /**
     * loading and show only store what callers set; nothing in this class changes them.
     */
    private boolean loading;
    private long time;
    private boolean show;

    public Invitation() {
    }

    public long getTime() {
        return time;
    }

    public Date getDate() {
        // A new Date is made on each call, so changing the returned object does not change time.
        return new Date(time);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }


    public void setAccept(boolean accept) {
        this.accept = accept;
    }

    public String getMeetTime() {
        return meetTime;
    }

    public void setMeetTime(String meetTime) {
        this.meetTime = meetTime;
    }

    public String getMeetDate() {
        return meetDate;
    }

    public void setMeetDate(String meetDate) {
        this.meetDate = meetDate;
    }

    public String getFromUID() {
        return fromUID;
    }

    public void setFromUID(String fromUID) {
        this.fromUID = fromUID;
    }

    public String getToUID() {
        return toUID;
    }

    public void setToUID(String toUID) {
        this.toUID = toUID;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Meeter getMeeter() {
        return meeter;
    }

    public void setMeeter(Meeter meeter) {
        this.meeter = meeter;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAccept() {
        return accept;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    public String toString() {
        // meeter.toString is called directly, so meeter must be set before this is used.
        return "Invitation{" +
                "meetTime='" + meetTime + '\'' +
                ", meetDate='" + meetDate + '\'' +
                ", fromUID='" + fromUID + '\'' +
                ", toUID='" + toUID + '\'' +
                ", reason='" + reason + '\'' +
                ", " + meeter.toString() + '\'' +
                '}';
    }
}
