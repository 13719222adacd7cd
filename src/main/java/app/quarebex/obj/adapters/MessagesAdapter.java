package app.quarebex.obj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.quarebex.R;
import app.quarebex.obj.LoggedUser;
import app.quarebex.views.MyMessageViewHolder;
import app.quarebex.views.RemoteMessageViewHolder;

import java.util.List;

/**
 * Each message is a String array: index 0 is the sender UID, and indexes 1 and 2 go to setData.
 * Arrays shorter than three elements throw ArrayIndexOutOfBoundsException when bound.
 */
public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    // View type of messages sent by the logged in user
    private final int MY_MESSAGE = 1;
    private Context context;
    private List<String[]> messages;

    /**
     * @param messages List of messages in arrays with three elements
     *                 1-st element is uid of the person who is sending the message
     *                 2-nd element is the message
     * @param context   Context for this class
     */
    public MessagesAdapter(List<String[]> messages, Context context)
    {
        this.messages = messages;
        this.context = context;
    }

    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(ViewHolder, int, List)}. Since it will be re-used to display
     * different items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link android.view.View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(ViewHolder, int)
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Any view type other than MY_MESSAGE is built as a remote message.
        if(viewType == MY_MESSAGE)
            return new MyMessageViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.my_message_view_holder,parent,false)
            );

        return new RemoteMessageViewHolder(
                LayoutInflater.from(context).inflate(R.layout.remote_message_view_holder,parent,false)
        );
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
     * position.
     * <p>
     * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()} which will
     * have the updated adapter position.
     * <p>
     * Override {@link #onBindViewHolder(ViewHolder, int, List)} instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // The view type is recomputed by the same rule as in onCreateViewHolder, so the cast
        // matches the holder created for this position.
        if(getItemViewType(position) == MY_MESSAGE)
            ((MyMessageViewHolder) holder).setData(
                    messages.get(position)[1],
                    messages.get(position)[2]
            );

        else ((RemoteMessageViewHolder) holder).setData(
                messages.get(position)[1],
                messages.get(position)[2]
            );
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount()
    {
        // There is no placeholder row here; every element is a message.
        return messages.size();
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     *
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        // Method will compare message at this position
        // with the logged in persons uid
        if(messages.get(position)[0].equals(LoggedUser.getInstance().getUid()))
            return MY_MESSAGE;

        // Every sender other than the logged-in user, including when the UID compared against is
        // null, gets type 0, the remote layout.
        return 0;
    }
}
