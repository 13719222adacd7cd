package app.quarebex.obj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.quarebex.R;
import app.quarebex.obj.Chat;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnItemSelected;
import app.quarebex.views.ChatViewHolder;
import app.quarebex.views.LoadingViewHolder;

import java.util.List;

/**
 * A null element in the list stands for the loading row. Any other element is shown as a chat.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final int VIEW_TYPE_ITEM = 0;

    private List<Chat> chats;
    private Context context;
    private LoadingStatus loadingStatus;
    private OnItemSelected listener;

    /**
     * Creates an instance of this class.
     * A valid chats list has to be passed to this adapter upon instantiation.
     * A valid context is needed for app design.
     *
     * @param chats Valid List of type 'Chat'
     * @param context Valid context of the activity that uses this adapter
     */
    public ChatAdapter(List<Chat> chats, Context context, OnItemSelected listener)
    {
        this.chats = chats;
        this.context = context;
        this.listener = listener;
        // Starts as LOADING, so getItemCount shows a single row until the status becomes
        // NOTHING_TO_SHOW.
        this.loadingStatus = LoadingStatus.LOADING;
    }

    @Override
    public int getItemViewType(int position) {
        // Null gives type 1, and onCreateViewHolder treats every type other than VIEW_TYPE_ITEM as
        // the loading row.
        return chats.get(position) == null ? 1 : 0 ;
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
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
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
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM)
         return new ChatViewHolder(
                 LayoutInflater.from(context).inflate(R.layout.chat_view, parent, false)
         );
        return new LoadingViewHolder( LayoutInflater.from(context).inflate(R.layout.loading_item, parent, false));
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
        if(holder instanceof ChatViewHolder)
        {
            // The listener reports the position as it was at this bind.
            holder.itemView.setOnClickListener( view -> {
                if(listener != null)
                    listener.onItemSelected(position);
            });

            // The row is hidden while the other meeter of the chat is null
            holder.itemView.setVisibility(chats.get(position).getOtherMeeter() != null ? View.VISIBLE : View.GONE);
            if(chats.get(position).getOtherMeeter() != null )
            ((ChatViewHolder) holder).setChat(chats.get(position));
        }
        else if (holder instanceof LoadingViewHolder)
        {
            LoadingViewHolder h = (LoadingViewHolder) holder;
            h.setLoadingStatus(loadingStatus, true);
        }

    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount()
    {
        // Until the status is NOTHING_TO_SHOW, or while the list holds a single element, only
        // position 0 is shown. Otherwise the last element is left out, e.g. 5 elements give rows
        // 0–3.
        if(loadingStatus != LoadingStatus.NOTHING_TO_SHOW || chats.size() == 1)
            return 1;
        return chats.size() - 1;
    }

    /**
     * Returns the adapter's own list, so changes made through it change what the adapter shows.
     */
    public List<Chat> getChats()
    {
        return chats;
    }

    /**
     * Only stores the status. The caller has to notify the adapter for the rows to be rebound.
     */
    public void setLoadingStatus(LoadingStatus status)
    {
        loadingStatus = status;
    }
}
