/*
 * Holds one conversation between two participants, meeterOne and meeterTwo, and turns the raw
 * message maps given to setMessages into display rows. parseMessages builds each row as {sender
 * id, text, time label}, where the label is "HH:mm" for today, "YESTERDAY" for the previous day
 * and "dd.MM.yyyy" otherwise. parseMessages must run before getParsedMessages, getLastMessageTime,
 * getFormattedMessageAtIndex, addMessage or toString, because parsedMessages stays null until
 * then. lastMessageDate is shared state written by both parseMessages and addMessage. Formatting a
 * row sent by the other side also needs otherMeeter to be set.
 */
package app.quarebex.obj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Chat {

    /**
     * True when the local user is meeterOne; this decides which side's rows get the "You: "
     * prefix.
     */
    private boolean isUserMeeterOne;
    private String meeterOne;
    private String meeterTwo;
    private String id;
    private Meeter otherMeeter;
    /**
     * Rows of {sender id, text, time label}; null until parseMessages runs.
     */
    private List<String[]> parsedMessages;
    /**
     * Each element is expected to be a Map with "time" (epoch millis as a Number), "isMeeterOne"
     * and "message" entries; parseMessages casts these without checking.
     */
    private List<Object> messages;
    /**
     * Date of the most recently parsed or added message.
     */
    private Date lastMessageDate;
    /**
     * Unread counters for each side; markRead clears both.
     */
    private long unreadOne;
    private long unreadTwo;

    public Meeter getOtherMeeter() {
        return otherMeeter;
    }
    public void setOtherMeeter(Meeter otherMeeter) {
        this.otherMeeter = otherMeeter;
    }
    public void setId(String id){
        this.id=id;
    }
    public void parseMessages() {
        // A new list is made on each call, so parsing again does not duplicate rows; a null
        // messages list gives an empty list.
        parsedMessages = new ArrayList<>();
        if (messages != null) {
            // turn the raw message maps into {sender, text, time} arrays
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            // to check current day
            Calendar today = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            // Rolling back one day of the year also carries across a year boundary, so on 1 Jan a
            // message from 31 Dec of the previous year counts as yesterday.
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            Calendar c = Calendar.getInstance();
            // The double cast lets the raw List<Object> be iterated as maps; an element that is
            // not a Map throws ClassCastException here.
            for (Map<String, Object> message : ((List<Map<String, Object>>) (List<?>) messages)) {
                // This is overwritten on each pass, so after the loop it holds the time of the
                // list's final element.
                lastMessageDate = new Date(((Number) message.get("time")).longValue());
                c.setTime(lastMessageDate);
                String timeLabel;
                // Both day of year and year are compared, so the same calendar day in an earlier
                // year falls through to the full date.
                if (c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                        c.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                    timeLabel = timeFormat.format(lastMessageDate);
                }else if (c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR) &&
                c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
                    timeLabel="YESTERDAY";
                }else{
                    timeLabel = dateFormat.format(lastMessageDate);
                }

                // requireNonNull throws NullPointerException when the key is absent; "true" in any
                // letter case picks meeterOne, and any other value picks meeterTwo.
                String s = Objects.requireNonNull(message.get("isMeeterOne")).toString();
                // store parsed messages;
                String[] parsedMessage = new String[]{Boolean.parseBoolean(s) ? meeterOne : meeterTwo,
                        Objects.requireNonNull(message.get("message")).toString(),
                        timeLabel};
                parsedMessages.add(parsedMessage);
            }
        }

    }
    /**
     * Recomputes the final row's label against the current clock, so a row labelled "HH:mm" on an
     * earlier day reads "YESTERDAY" or a full date now; an empty list gives "".
     */
    public String getLastMessageTime() {
        //time label of the last message;
        if(parsedMessages.size()==0)return "";
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(lastMessageDate);
        if (today.get(Calendar.YEAR)==c.get(Calendar.YEAR)
                &&today.get(Calendar.DAY_OF_YEAR)==c.get(Calendar.DAY_OF_YEAR)) {
            // On the same day the stored label is reused, and that label is "HH:mm" for both
            // parsed and added rows.
            return parsedMessages.get(parsedMessages.size()-1)[2];
        }
        today.add(Calendar.DAY_OF_YEAR,-1);
        if (today.get(Calendar.YEAR)==c.get(Calendar.YEAR)
                &&today.get(Calendar.DAY_OF_YEAR)==c.get(Calendar.DAY_OF_YEAR)) {
            return "YESTERDAY";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return simpleDateFormat.format(lastMessageDate);
    }
    public List<String[]> getParsedMessages() {
        return parsedMessages;
    }
    public boolean isUserMeeterOne() {
        return isUserMeeterOne;
    }
    public void setUserMeeterOne(boolean userMeeterOne) {
        isUserMeeterOne = userMeeterOne;
    }
    public String getMeeterOne() {
        return meeterOne;
    }
    public void setMeeterOne(String meeterOne) {
        this.meeterOne = meeterOne;
    }
    public String getMeeterTwo() {
        return meeterTwo;
    }
    public void setMeeterTwo(String meeterTwo) {
        this.meeterTwo = meeterTwo;
    }
    public String getId() {
        return id;
    }
    public List<Object> getMessages() {
        return messages;
    }
    public void setMessages(List<Object> messages) {
        this.messages = messages;
    }
    /**
     * Builds a preview such as "You: hi" or "<other name>: hi"; a negative index gives null, and
     * an index past the end throws IndexOutOfBoundsException.
     */
    public String getFormattedMessageAtIndex(int i){
        if(i<0)
            return null;
        String[] messageFull=parsedMessages.get(i);
        // Only meeterOne is matched, so a sender equal to neither id is treated as meeterTwo.
        if(messageFull[0].equals(meeterOne)){
            if(isUserMeeterOne){
                return "You: "+messageFull[1];
            }else{
                return otherMeeter.getName()+": "+messageFull[1];
            }
        }else{
            if(isUserMeeterOne){
                return otherMeeter.getName()+": "+messageFull[1];
            }else{
                return "You: "+messageFull[1];
            }
        }


    }
    /**
     * msg is {sender id, text, epoch millis as a decimal string}; a non-numeric time throws
     * NumberFormatException.
     */
    public void addMessage(String[] msg) {
        lastMessageDate = new Date(Long.parseLong(msg[2]));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Unlike parseMessages, the label here is always "HH:mm" whatever the day.
        String timeLabel = timeFormat.format(lastMessageDate);
        parsedMessages.add(new String[]{msg[0], msg[1], timeLabel});
    }

    public Date getLastMessageDate() {
        // When no message has been seen, the current time is stored, so later calls return that
        // same fixed value.
        if(lastMessageDate==null){
            lastMessageDate = Calendar.getInstance().getTime();
        }
        return lastMessageDate;
    }

    public long getUnreadOne() {
        return unreadOne;
    }

    public void setUnreadOne(long unreadOne) {
        this.unreadOne = unreadOne;
    }

    public long getUnreadTwo() {
        return unreadTwo;
    }

    public void setUnreadTwo(long unreadTwo) {
        this.unreadTwo = unreadTwo;
    }
    public void markRead(){
        this.unreadOne=0;
        this.unreadTwo=0;
    }

    @Override
    public String toString() {
        // Only sender and text of each row go into the string; time labels are left out.
        StringBuilder messages = new StringBuilder();
        for(String[] message: parsedMessages){
            messages.append("{from:").append(message[0]).append(", message:").append(message[1]).append("}");
        }
        return "Chat{" +
                "meeterOne='" + meeterOne + '\'' +
                ", meeterTwo='" + meeterTwo + '\'' +
                ", id='" + id + '\'' +
                ", parsedMessages={" + messages +
                '}';
    }
}
