package app.quarebex.ui.messages;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.Chat;
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.LoadingStatus;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * MessagesViewModel Class contains openChats object.
 * --Does:    communicates with database to get chats and messages and to send messages.
 */
public class MessagesViewModel extends ViewModel {
    /**
     * selectedChat stays null until a chat is picked, so setSelectedChat must be called before
     * getSelectedChat and the methods built on it. loadedChats counts the chats whose other user
     * has been attached.
     */
    private int loadedChats = 0, imageDimen, maxDownload;
    // The chat itself, not its position, so a re-sort leaves the open chat selected.
    private Chat selectedChat;
    private LoggedUser user;
    //Firestore reference and FireBase authorisation object to work with UID
    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private MutableLiveData<Boolean> firstMessagesInit;
    private FirebaseStorage storage;
    private FirebaseFunctions functions;
    //array of all chat rooms
    private List<Chat> chats;
    /**
     * fetchRequestStarted makes fetchChats run its two queries only once per view model.
     * chatFetchingEnded flips when the first of those queries completes (see checkFetchFinish).
     */
    private boolean chatFetchingEnded, fetchRequestStarted;
    private MutableLiveData<LoadingStatus> chatsLoadingStatus;
    private MutableLiveData<String[]> newMessage;
    private MutableLiveData<Boolean> refreshLastMessages;
    private MutableLiveData<Boolean> sendMessageError;

    public MessagesViewModel() {
        //get user singleton object that holds information about user (lon lat, id)
        user = LoggedUser.getInstance();
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        functions = FirebaseFunctions.getInstance();
        chats = new ArrayList<>();
        chatFetchingEnded = false;
        fetchRequestStarted = false;
        chatsLoadingStatus = new MutableLiveData<>();
        newMessage = new MutableLiveData<>();
        refreshLastMessages = new MutableLiveData<>();
        sendMessageError = new MutableLiveData<>();
    }

    public MutableLiveData<Boolean> getFirstMessagesInit() {
        if (firstMessagesInit == null)
            firstMessagesInit = new MutableLiveData<>();
        return firstMessagesInit;
    }
    /**
     * Method getter that returns current selected chat
     */
    public Chat getSelectedChat() {
        return selectedChat;
    }

    public void setSelectedChat(int position) {
        // Position indexes chats in their current order; -1 clears the selection.
        selectedChat = position == -1 ? null : chats.get(position);
    }

    /**
     * Two queries are needed because the user may be stored in either participant field.
     */
    public void fetchChats() {
        //if chats were not requested yet
        if (!fetchRequestStarted) {
            //set in progress to true
            fetchRequestStarted = true;
            //fetch chats where user is meeterOne and where user is meeterTwo
            fetchChatWithCondition("meeterOne");
            fetchChatWithCondition("meeterTwo");
        }
    }

    /**
     * Index 3 of messageInformation holds the chat id. The whole array goes to Chat.addMessage and
     * to newMessage observers. A message for an unknown chat still re-sorts and refreshes the
     * list.
     */
    public void addMessage(String[] messageInformation) {
        //go through each chat in openChats array to find the one the message belongs to
        for (Chat chat : chats) {
            //if chat is not null and its id matches the message's chat id
            if (chat != null && chat.getId().equals(messageInformation[3])) {
                //add new message that is in messageInformation
                chat.addMessage(messageInformation);
                //increase unread counter of the user's side
                if (chat.isUserMeeterOne())
                    chat.setUnreadOne(chat.getUnreadOne() + 1);
                else
                    chat.setUnreadTwo(chat.getUnreadTwo() + 1);
                //Now new message could be added to opened currently chat.
                // Because new value is defined for this observable,
                // it will have updated in UI.
                if (chat == selectedChat)
                    newMessage.setValue(messageInformation);
                // Chat ids are unique in the list, so the first match is the only one.
                break;
            }
        }
        //sort chats by last message date
        sort();
        //modified chat -> need to refresh
        refreshLastMessages.setValue(true);
    }

    /**
     * An imageDimen of 200 gives the storage path <uid>_200x200.jpeg. maxDownload caps the bytes
     * that getBytes may fetch.
     */
    void setImageDimens(int imageDimen, int maxDownload) {
        this.imageDimen = imageDimen;
        this.maxDownload = maxDownload;
    }

    /**
     * Loads the chats where the current user is in meeterField. Each completion, successful or
     * not, ends in exactly one checkFetchFinish call.
     */
    private void fetchChatWithCondition(String meeterField) {
        //database-> chats -> gets condition for field meeter where it is equal to user's Uid
        firestore.collection("chats").whereEqualTo(meeterField,
                //gets the connection to chats for this specific user
                Objects.requireNonNull(auth.getCurrentUser()).getUid()).get()
                //when loading completes:
                .addOnCompleteListener(task -> {
                    //if it was successful
                    if (task.isSuccessful()) {
                        //If there are chats
                        if (Objects.requireNonNull(task.getResult()).getDocuments().size() > 0)
                            chatsLoadingStatus.setValue(LoadingStatus.ALMOST_READY);
                        //goes through specific chats (meeterOne or meeterTwo)
                        for (DocumentSnapshot chatData :
                                Objects.requireNonNull(task.getResult()).getDocuments()) {
                            //for every chat creates chat, chat id and messages.
                            Chat chat = chatData.toObject(Chat.class);
                            // The document id is copied from the snapshot. Every later lookup by
                            // chat id matches on this value.
                            chat.setId(chatData.getId());
                            chat.parseMessages();
                            // The query that matched tells which side the user is on. That side
                            // picks the unread counter and the other participant.
                            chat.setUserMeeterOne(meeterField.equals("meeterOne"));
                            chats.add(chat);
                            // An added chat is counted in loadedChats only once its other user
                            // arrives, and fetchCompleted relies on that count.
                            getMeeterById(chat.getId(), chat.isUserMeeterOne()?
                                    chat.getMeeterTwo(): chat.getMeeterOne());
                        }
                    } else {
                        Log.e("CHATS", "EXC: " +
                                Objects.requireNonNull(task.getException()).getMessage());
                        chatsLoadingStatus.setValue(LoadingStatus.FAILED);
                    }
                    checkFetchFinish();
                });
    }

    private void getMeeterById(String chatId, String meeterId) {
        //set liveData status to loading
        chatsLoadingStatus.setValue(LoadingStatus.LOADING);
        //gets other user information
        firestore.collection("users")
                //gets user with currently selected id
                .document(meeterId)
                //get user information
                .get()
                //when loading ended
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        //getting information as HashMap<String>Object
                        Map<String, Object> userData = Objects.requireNonNull(task.getResult()).getData();
                        // A chat whose other user no longer exists is left out.
                        if (userData == null) {
                            for (int i = 0; i < chats.size(); i++)
                                if (chats.get(i) != null && chats.get(i).getId().equals(chatId)) chats.remove(i);
                            checkFetchFinish();
                            return;
                        }
                        //Add UID to user
                        userData.put("Uid", meeterId);
                        //creates a link to image on firebase
                        String dimen = "_" + imageDimen + "x" + imageDimen + ".jpeg";
                        // getBytes fails when the file is bigger than maxDownload. The meeter is
                        // then built without a Picture entry.
                        storage.getReference(meeterId + dimen).getBytes(maxDownload)
                                .addOnCompleteListener(picTask -> {
                                    //IF image
                                    if (picTask.isSuccessful())
                                        //add image bytes
                                        userData.put("Picture", picTask.getResult());
                                    //goes through chat list
                                    for (int i = 0; i < chats.size(); i++) {
                                        //if there is chat with selected id
                                        if (chats.get(i) != null && chats.get(i).getId().equals(chatId)) {
                                            //Creates new meeter with user data
                                            Meeter meeter = new Meeter(userData, user.getLatitude(),
                                                    user.getLongitude());
                                            //saves meeter to current chat (other in the chat)
                                            chats.get(i).setOtherMeeter(meeter);
                                            // Counted once per attached meeter. The repeated
                                            // checkFetchFinish call lets the last arrival publish
                                            // NOTHING_TO_SHOW.
                                            loadedChats++;
                                            checkFetchFinish();
                                        }
                                    }
                                });
                    } else {
                        Log.e("CHATS", "Failed to load:" +
                                Objects.requireNonNull(task.getException()).getMessage());
                        chatsLoadingStatus.setValue(LoadingStatus.FAILED);
                    }
                });
    }

    /**
     * Works in two phases. The first call only records that one of the two chat queries returned.
     * Later calls, from the other query or from each loaded meeter, finish once every chat has its
     * other user.
     */
    private void checkFetchFinish() {
        if (chatFetchingEnded) {
            if (fetchCompleted()) {
                sort();
                if (firstMessagesInit != null)
                    firstMessagesInit.setValue(true);
                chatsLoadingStatus.setValue(LoadingStatus.NOTHING_TO_SHOW);
            }
        } else
            chatFetchingEnded = true;
    }

    public MutableLiveData<Boolean> getSendMessageError() {
        return sendMessageError;
    }

    MutableLiveData<LoadingStatus> getChatsLoadingStatus() {
        return chatsLoadingStatus;
    }

    MutableLiveData<Boolean> getRefreshLastMessages() {
        return refreshLastMessages;
    }

    public MutableLiveData<String[]> getNewMessage() {
        return newMessage;
    }

    /**
     * Returns the live list, not a copy, sorted and ending with one null slot. The adapter and the
     * fragment edit this same list.
     */
    public List<Chat> getChats() {
        sort();
        return chats;
    }

    public void sendMessage(String chatId, String messageText) {
        Map<String, Object> message = new HashMap<>();
        message.put("nameAndSurname", user.getName());
        message.put("chatId", chatId);
        message.put("newMessage", messageText);
        message.put("toUid", getSelectedChat().isUserMeeterOne() ? getSelectedChat().getMeeterTwo() : getSelectedChat().getMeeterOne());
        message.put("fromUid", Objects.requireNonNull(auth.getCurrentUser()).getUid());
        functions.getHttpsCallable("sendMessage")
                .call(message)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()){
                        sendMessageError.setValue(true);
                        Log.e("SEND MESSAGE", "FAILED EXC: " + Objects.requireNonNull(task.getException()).getMessage());
                    }

                });
    }

    public void addChat(String chatId) {
        // Before any fetch has started, the full query will include this chat, so only the normal
        // fetch is started.
        if (!fetchRequestStarted)
            fetchChats();
        else {
            // Ids already in the list are skipped, so a chat is never added or counted twice.
            for (int i = 0; i < chats.size(); i++)
                if (chats.get(i) != null && chats.get(i).getId().equals(chatId))
                    return;
            firestore.collection("chats").document(chatId).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Chat newChat = Objects.requireNonNull(task.getResult()).toObject(Chat.class);
                    newChat.setId(chatId);
                    newChat.parseMessages();
                    // This document came from no side-specific query, so the side is decided by
                    // comparing meeterOne with the signed-in uid.
                    newChat.setUserMeeterOne(newChat.getMeeterOne().equals(Objects.requireNonNull(auth.getCurrentUser()).getUid()));
                    chats.add(newChat);
                    getMeeterById(newChat.getId(), newChat.isUserMeeterOne() ? newChat.getMeeterTwo() : newChat.getMeeterOne());
                } else
                    chatsLoadingStatus.setValue(LoadingStatus.FAILED);
            });
        }
    }

    boolean fetchCompleted() {
        // The +1 is the trailing null slot that sort adds. For example, 3 loaded chats give a list
        // size of 4.
        return chats.size() == loadedChats + 1;
    }

    /**
     * Nulls are dropped before sorting because the comparator dereferences both items. Exactly one
     * null is then appended, so the list always ends with the status slot. The chat with the
     * newest last message comes first.
     */
    private void sort() {
        //For sorting opened chats

        //Creates an iterator to a list of local chats
        Iterator<Chat> iterator = chats.iterator();
        //while iteration continues
        while (iterator.hasNext())
            //if item is null
            if (iterator.next() == null)
                //remove item
                iterator.remove();
        //sort chats according to date from biggest to smallest
        Collections.sort(chats, (o1, o2) -> o2.getLastMessageDate().compareTo(o1.getLastMessageDate()));
        //add one more blank chat to chats array
        chats.add(null);
    }

    public void markRead() {
        Map<String, Object> map = new HashMap<>();
        getSelectedChat().markRead();
        // Only the current user's counter field is zeroed. The other side's counter keeps its
        // value.
        map.put(getSelectedChat().isUserMeeterOne() ? "unreadOne" : "unreadTwo", 0);
        firestore.collection("chats").document(getSelectedChat().getId()).update(map);
    }

    public void removeChatById(String chatId) {
        for (int i = 0; i < chats.size(); i++)
            if (chats.get(i) != null && chats.get(i).getId().equals(chatId)) {
                chats.remove(i);
                // Keeps loadedChats in step with the list, so fetchCompleted still compares
                // matching counts.
                loadedChats--;
                return;
            }
    }
}
