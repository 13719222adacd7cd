package app.quarebex.obj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.QuickInviteStatus;
import app.quarebex.views.QuickInvitationViewHolder;
import app.quarebex.views.RecentLoadingViewHolder;

/**
 * Works on an array in which a null element is the status row. How many rows show depends on the
 * status, not only on the array length.
 */
public class QuickInviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /* A single place to change types */
    private final int ITEM_TYPE = 0;

    private Context context;
    private QuickInviteStatus status = QuickInviteStatus.LOADING;
    private Meeter[] meters;
    private OnQuickSelected listener;

    public QuickInviteAdapter(Context context, Meeter[] meters, OnQuickSelected listener)
    {
        this.context = context;
        this.meters = meters;
        this.listener = listener;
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
     * {@link #onBindViewHolder(ViewHolder, int, java.util.List)}. Since it will be re-used to display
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
        return viewType == ITEM_TYPE ?

                new QuickInvitationViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.quick_invitation_view_holder, parent, false)
                ) :

                new RecentLoadingViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.recent_loading_view_holder, parent, false)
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
     * Override {@link #onBindViewHolder(ViewHolder, int, java.util.List)} instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        if(holder instanceof QuickInvitationViewHolder) {

            ((QuickInvitationViewHolder) holder).initMeeter(meters[position]);

            // The listener must not be null: a click calls it without a check.
            holder.itemView.setOnClickListener(view -> listener.onQuickSelected(meters[position]));

        } else if(holder instanceof RecentLoadingViewHolder)
        {
            // Statuses other than LOADING and NO_ONLINE leave the row's text and progress bar as
            // they already were; LOADING shows the progress bar again.
            switch (status)
            {
                case LOADING:
                    ((RecentLoadingViewHolder) holder).setText(R.string.loading);
                    ((RecentLoadingViewHolder) holder).setProgressBarVisibility(View.VISIBLE);
                    break;

                case NO_ONLINE:
                    ((RecentLoadingViewHolder) holder).setText(R.string.no_people_online);
                    ((RecentLoadingViewHolder) holder).setProgressBarVisibility(View.GONE);
                    break;
            }

        }
    }

    @Override
    public int getItemCount()
    {
        // Only COMPLETED shows the whole array, e.g. 4 elements give 4 rows. Every other status
        // shows position 0 alone, which is the status row only if meters[0] is null.
        return  status == QuickInviteStatus.NO_ONLINE ?
                1 :
                status == QuickInviteStatus.COMPLETED ?
                        meters.length : 1;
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
        // Null gives type 1, and onCreateViewHolder builds RecentLoadingViewHolder for every type
        // other than ITEM_TYPE.
        return meters[position] == null ? 1 : 0;
    }

    /**
     * Only stores the status. The caller has to notify the adapter for the count and rows to
     * change.
     */
    public void setStatus(QuickInviteStatus status)
    {
        this.status = status;
    }

    /**
     * Replaces the array reference and does not copy it. The caller has to notify the adapter.
     */
    public void setMeters(Meeter[] meters)
    {
        this.meters = meters;
    }

    /**
     * Called when a "quick invite" item is clicked,
     * with the Meeter shown by that item.
     */
    public interface OnQuickSelected
    {
        void onQuickSelected(Meeter meeter);
    }
}
