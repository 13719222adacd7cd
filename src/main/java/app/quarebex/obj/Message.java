/*
 * Pairs a message text with the Meeter it belongs to, in a mutable holder that checks neither
 * value.
 */
package app.quarebex.obj;

public class Message {
    private String message;
    private Meeter meeter;

    public Message(String message, Meeter meeter) {

        this.message = message;
        this.meeter = meeter;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public Meeter getMeeter() {
        return meeter;
    }
    public void setMeeter(Meeter meeter) {
        this.meeter = meeter;
    }
}
