/*
 * Holds one notification's ID and title together with a rolling list of its most recent message
 * lines, starting with the first message.
 */
package app.quarebex.obj;

import java.util.ArrayList;

public class NotificationData {
    private int ID;
    private String title;
    private ArrayList<String> lines;
    public NotificationData(int ID,String title,String firstMessage) {
        this.ID=ID;
        this.title = title;
        this.lines = new ArrayList<>();
        lines.add(firstMessage);
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }
    public void addMessage(String message){
        if(this.lines.size()>4){
            // remove(Object) drops the first equal element, which is the element at index 0
            // itself.
            lines.remove(lines.get(0));
        }
        lines.add(message);
    }

    public ArrayList<String> getLines() {
        return lines;
    }
    public void clearAll(){
        // Only the lines are cleared; ID and title stay as they were.
        lines.clear();
    }
}
