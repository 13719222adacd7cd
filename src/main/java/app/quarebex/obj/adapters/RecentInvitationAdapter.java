package app.quarebex.obj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.quarebex.R;
import app.quarebex.obj.Invitation;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnItemSelected;
import app.quarebex.views.RecentInviteViewHolder;
import app.quarebex.views.RecentLoadingViewHolder;

import java.util.List;

public class RecentInvitationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private LoadingStatus loadingStatus = LoadingStatus.LOADING;

    /**
     * Here the loading type is 0 and the item type is 1, the reverse of the other adapters.
     */
    private final int LOADING_TYPE = 0;
    private final int ITEM_TYPE = 1;

    private Context context;
    private List<Invitation> invitations;
    private OnItemSelected itemSelected;

    public RecentInvitationAdapter(List<Invitation> invitations, Context context, OnItemSelected itemSelected)
    {
        this.invitations = invitations;
        this.context = context;
        this.itemSelected = itemSelected;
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
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        if(viewType == LOADING_TYPE)
            return new RecentLoadingViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.recent_loading_view_holder, parent, false)
            );

        if(viewType == ITEM_TYPE)
            return new RecentInviteViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.recent_invitation_view_holder, parent,false)
            );

        // getItemViewType returns only the two types above.
        throw new IllegalStateException("Type of view holder unknown");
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
        if(holder instanceof RecentInviteViewHolder)
        {
            // If item isn't null
            if(invitations.get(position) != null)
            {
                ((RecentInviteViewHolder) holder).setData(invitations.get(position));

                holder.itemView.setOnClickListener(view -> {
                    if(itemSelected != null)
                        itemSelected.onItemSelected(position);
                });
            }

        } else if(holder instanceof RecentLoadingViewHolder)
        {
            // When loading is COMPLETED, a list of size 1 holds only the placeholder element.
            // Otherwise the row is set to GONE.
            if(loadingStatus == LoadingStatus.COMPLETED) {
                if (invitations.size() == 1)
                ((RecentLoadingViewHolder) holder).setNoInvites();
                else
                    holder.itemView.setVisibility(View.GONE);
            }
            else if(loadingStatus == LoadingStatus.ALMOST_READY)
                ((RecentLoadingViewHolder) holder).setText(R.string.almost_ready);
            else if(loadingStatus == LoadingStatus.LOADING)
                ((RecentLoadingViewHolder) holder).setText(R.string.loading);
            else if(loadingStatus == LoadingStatus.FAILED)
                ((RecentLoadingViewHolder) holder).setFailed();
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
        // The count is capped at 5 rows and leaves out the last element, e.g. 10 elements give 5
        // rows and 4 give 3. A list holding only the placeholder shows it as the one row.
        if(loadingStatus == LoadingStatus.COMPLETED)
        {
            if (invitations.size() == 1) return 1;
            // This math method will return the smallest
            // number of two available parameters
            return Math.min(invitations.size(), 6) - 1;
        }

        return 1; // Loading circle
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
        // Null is the placeholder element, which is shown as the loading row.
        return invitations.get(position) == null ?
                LOADING_TYPE : ITEM_TYPE;
    }

    /**
     * Only stores the status. The caller has to notify the adapter for the change to show.
     */
    public void setLoadingStatus(LoadingStatus loadingStatus)
    {
        this.loadingStatus = loadingStatus;
    }
}
