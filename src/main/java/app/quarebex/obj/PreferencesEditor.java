package app.quarebex.obj;

import android.content.Context;
import android.content.SharedPreferences;

import app.quarebex.R;
import app.quarebex.obj.enums.Gender;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wraps one private SharedPreferences file named by R.string.preferences_key. Every key is a
 * string resource, so renaming a resource value orphans the stored data under the old name.
 */
public class PreferencesEditor
{
    private Context context;
    private SharedPreferences preferences;
    /**
     * One Editor serves all writers. Every setter ends with apply() or commit(), so no put stays
     * pending after a method returns.
     */
    private SharedPreferences.Editor preferencesEdit;

    /**
     * Action codes for updateChatCount. The values must match the numbering listed in its Javadoc.
     */
    public static final int ADD_MESSAGE_IN_CHAT = 1;
    public static final int CLEAR_CHAT = 0;
    public static final int GET_MESSAGE_COUNT_IN_CHAT = 2;

    /**
     * Creates a new instance of this class.
     * A context is required for app design.
     *
     * @param context App context
     */
    public PreferencesEditor(Context context)
    {
        this.context = context;

        preferences =
                context.getSharedPreferences(context.getString(R.string.preferences_key),
                        Context.MODE_PRIVATE);

        preferencesEdit = preferences.edit();
    }

    /**
     * Sets the name and rating of the person currently logged in.
     *
     * @param name   Name of the person currently logged in
     * @param rating Rating of the person currently logged in
     */
    public void setProfileInfo(String name, Number rating)
    {
        // Name and rating go into one apply(), so both are written together.
        preferencesEdit.putString(
                context.getString(R.string.preferences_name),
                name);

        // Any Number is stored as a float, e.g. a double 4.75 becomes 4.75f. A null rating throws
        // NullPointerException here before anything is written.
        preferencesEdit.putFloat(
                context.getString(R.string.preferences_rating),
                rating.floatValue());

        // apply() updates memory at once and writes to disk in the background. The counters below
        // use commit(), which writes synchronously.
        preferencesEdit.apply();
    }

    /**
     * Sets name preference
     * @param name User's preferred name
     */
    public void setNamePreference(String name)
    {
        preferencesEdit.putString(context.getString(R.string.preferences_name), name);
        preferencesEdit.apply();
    }

    /**
     * Sets gender preference for the person
     * the user wants to meet.
     *
     * @param gender Gender preference for the
     *               person the user wants to meet
     */
    public void setGenderPreference(Gender gender)
    {
        // getGenderPreference parses this text with Gender.valueOf, so the stored text has to be a
        // constant's name. A null gender throws before any put.
        preferencesEdit.putString(
                context.getString(R.string.preferences_gender),
                gender.toString());

        preferencesEdit.apply();
    }

    /**
     * Sets age preference range through from and to parameters.
     *
     * @param from Minimum age for the person user wants to meet
     * @param to   Maximum age for the person user wants to meet
     */
    public void setAgePreference(String from, String to)
    {
        // Ages are kept as text. The getters return "" when a value is unset, and clearInfo writes
        // "" for both.
        preferencesEdit.putString(
                context.getString(R.string.preferences_age_from),
                from);

        preferencesEdit.putString(
                context.getString(R.string.preferences_age_to),
                to);

        preferencesEdit.apply();
    }

    /**
     * Changes preference about the walkthrough.
     *
     * @param done Whether the walkthrough has been done or not.
     */
    public void setWalkthroughDone(boolean done)
    {
        preferencesEdit.putBoolean(context.getString(R.string.preferences_walkthrough_done),
                done);

        preferencesEdit.apply();
    }

    public void setNotificationPreference(boolean status)
    {
        preferencesEdit.putBoolean(context.getString(R.string.preferences_notifications_on_and_off),
                status);

        preferencesEdit.apply();
    }

    public boolean getNotificationPreference()
    {
        return preferences.getBoolean(context.getString(R.string.preferences_notifications_on_and_off),
                true); // notifications are on by default when not explicitly turned off
    }

    /**
     * Returns float value of person's rating.
     *
     * @return Rating as float or 0 if rating isn't set yet.
     */
    public float getProfileRating()
    {
        // 0 is also what clearInfo writes, so a cleared rating reads the same as one never set.
        return preferences.getFloat(context.getString(R.string.preferences_rating), 0);
    }

    /**
     * Returns profile name.
     *
     * @return Profile name as string or empty string if name isn't set yet.
     */
    public String getProfileName()
    {
        return preferences.getString(context.getString(R.string.preferences_name), "");
    }

    /**
     * Checks whether the walk-through has been completed.
     *
     * @return 'true' if the walk-through is completed. Otherwise, 'false'.
     */
    public boolean isWalkthroughDone()
    {
        return preferences.getBoolean(context.getString(R.string.preferences_walkthrough_done),
                false);
    }

    /**
     * Returns gender preference of the person the user wants to meet.
     *
     * @return Gender preference of the person user wants to meet
     */
    public Gender getGenderPreference()
    {
        // A missing key falls back to NOT_SET. A stored text that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        return Gender.valueOf(preferences.getString(context.getString(R.string.preferences_gender),
                Gender.NOT_SET.toString()));
    }

    /**
     * Returns starting age (From) preference of the person the user wants to meet.
     *
     * @return Starting age preference of the person user wants to meet
     */
    public String getAgeFromPreference()
    {
        return preferences.getString(
                context.getString(R.string.preferences_age_from),
                "");
    }

    /**
     * Returns ending age (To) preference of the person the user wants to meet.
     *
     * @return Ending age preference of the person user wants to meet
     */
    public String getAgeToPreference()
    {
        return preferences.getString(
                context.getString(R.string.preferences_age_to),
                "");
    }

    /**
     * Adds a message for chat and updates preferences
     *
     * @param chatID Chat ID for which the message should be added as new
     */
    public void addChatMessage(String chatID)
    {
        updateChatCount(chatID, ADD_MESSAGE_IN_CHAT);
    }

    /**
     * Clears chat by ID
     *
     * @param chatID Chat ID that will be cleared
     */
    public void clearChatByID(String chatID)
    {
        updateChatCount(chatID, CLEAR_CHAT);
    }

    /**
     * Updates invitation count for current Meeter
     */
    public void addInvitation()
    {
        // Read, increment and commit: e.g. 2 stored becomes 3. commit() writes synchronously, so
        // the new count is on disk when this returns.
        int count = preferences.getInt(context.getString(R.string.preferences_undread_invitations),
                0);

        count++;

        preferencesEdit.putInt(
                context.getString(R.string.preferences_undread_invitations), count);

        preferencesEdit.commit();
    }

    /**
     * Returns number of unread invitations.
     *
     * @return Count of unread invitations
     */
    public int getInvitationCount()
    {
        return preferences.getInt(context.getString(R.string.preferences_undread_invitations),
                0 );
    }

    /**
     * Sets invitation count to 0.
     */
    public void clearInvitations()
    {
        preferencesEdit.putInt(context.getString(R.string.preferences_undread_invitations),
                0);

        preferencesEdit.commit();
    }

    /**
     * This method shows how many chats
     * are marked as unread.
     *
     * @return Count of unread chats
     */
    public int getChatCount()
    {
        // Counts chats that have an entry, one per chat ID, not messages. A missing set counts as
        // 0.
        return preferences.getStringSet(
                context.getString(R.string.preferences_undread_chat),
                new HashSet<>()).size();
    }

    /**
     * Helper method for all chat operations.
     * As action is set the following:
     * 0: Clear chat with specified chat ID
     * 1: Add messages count in preference for specified chat ID
     * 2: Get messages count in preference for specified chat ID
     *
     * @param chatID Chat ID where the message belongs to
     * @param action Action to be executed
     */
    private void updateChatCount(String chatID, int action)
    {
        // Android requires that the set returned by getStringSet is not modified. Storing the same
        // instance back may also not be seen as a change, hence the copy below.
        Set<String> chats =
                preferences.getStringSet(
                        context.getString(R.string.preferences_undread_chat),
                        new HashSet<>()
                );

        // Entries are "<chat ID> <count>"; changes are made on a copy of the stored set
        Set<String> s = new HashSet<>(chats);
        Iterator<String> iterator = s.iterator();
        while (iterator.hasNext())
        {
            // Chat IDs must not contain a space. The ID is the text before the first space, and
            // the count is the second piece.
            String[] strings = iterator.next().split(" ");
            if (strings[0].equals(chatID))
            {
                // A count that is not a valid integer makes parseInt throw NumberFormatException,
                // and nothing is stored.
                int count = Integer.parseInt(strings[1]);
                // The old entry is removed before the switch, so each chat keeps exactly one entry
                // after ADD.
                iterator.remove();
                switch (action)
                {
                    case ADD_MESSAGE_IN_CHAT:
                        // E.g. "abc 3" is replaced by "abc 4".
                        s.add(chatID + " " + (count + 1));
                        // Put dataset for chat in preferences
                        preferencesEdit.putStringSet(
                                context.getString(R.string.preferences_undread_chat),
                                s
                        );
                        preferencesEdit.commit();
                        return;

                    // Only the copy was changed, so the stored set stays as it was.
                    case GET_MESSAGE_COUNT_IN_CHAT:
                        return;

                    // The chat's entry is dropped from the stored set, so getChatCount no longer
                    // counts it.
                    case CLEAR_CHAT:
                        preferencesEdit.putStringSet(
                                context.getString(R.string.preferences_undread_chat),
                                s
                        );
                        preferencesEdit.commit();
                        return;
                }
            }
        }

        // Skip when trying to clear chat with unknown chat ID
        if (action == CLEAR_CHAT)
            return;

        // Else, add unknown chat ID for the first message
        s.add(chatID + " 1");
        // A new chat starts at "<chat ID> 1" and is committed synchronously.
        preferencesEdit.putStringSet(
                context.getString(R.string.preferences_undread_chat),
                s
        );
        preferencesEdit.commit();
    }

    /**
     * Defaults to false until setMessagesInitialized(true) is called.
     */
    public boolean isMessagesInitialized()
    {
        return preferences.getBoolean(
                context.getString(R.string.preferences_init_messages_badge),
                false);
    }

    public void setMessagesInitialized(boolean init)
    {
        preferencesEdit.putBoolean(context.getString(R.string.preferences_init_messages_badge),
                init);

        preferencesEdit.apply();
    }

    /**
     * Resets profile, ages, gender and the badge flag through four separate apply() calls. The
     * walkthrough and notification flags, the invitation count and the unread chat set are left as
     * they are.
     */
    public void clearInfo()
    {
        setProfileInfo("", 0);
        setAgePreference("","");
        setGenderPreference(Gender.NOT_SET);
        setMessagesInitialized(false);
    }
}
