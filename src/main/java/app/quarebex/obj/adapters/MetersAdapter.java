package app.quarebex.obj.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnMeeterChosen;
import app.quarebex.views.LoadingViewHolder;
import app.quarebex.views.MeeterViewHolder;

import java.util.List;

/**
 * View adapter class for displaying selected Meeters.
 */
public class MetersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Null elements get type 1 and are shown through LoadingViewHolder as the status row.
     */
    private final int ITEM_TYPE = 0;
    /**
     * Starts in WAITING_FOR_LOCATION, so the status row first asks for location.
     */
    private LoadingStatus loadingStatus = LoadingStatus.WAITING_FOR_LOCATION;

    private List<Meeter> meters;
    private Context context;
    private OnMeeterChosen listener;

    /**
     * Creates an instance of this class.
     * A valid meters list has to be passed to this adapter upon instantiation.
     * A valid context is needed for app design.
     *
     * @param list    Valid List of type 'Meeter'
     * @param context Valid context of the activity that uses this adapter
     */
    public MetersAdapter(List<Meeter> list, Activity context, OnMeeterChosen listener)
    {
        // The list is kept by reference, so later changes to it show up after the adapter is
        // notified.
        meters = list;
        this.listener = listener;
        this.context = context;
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
        // When item is null it means that this item holds
        // information about what is actually happening.
        // For example, if it is searching for Meeters;
        // It means that it is loading or there are no other Meeters to be found.

        return meters.get(position) != null ? ITEM_TYPE : 1;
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
        if (viewType == ITEM_TYPE) return new MeeterViewHolder(
                LayoutInflater.from(context).inflate(R.layout.meeter_view, parent, false)
        );

        else return new LoadingViewHolder(
                LayoutInflater.from(context).inflate(R.layout.loading_item, parent, false)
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
        // The null status element is counted too, so a list holding only it gives one row.
        return meters.size();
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

        // This adapter only supports two types of view holders..
        // If view holder is not "MeeterViewHolder", it will be "LoadingViewHolder"
        if (holder instanceof MeeterViewHolder) {
            MeeterViewHolder h = (MeeterViewHolder) holder;
            h.setMeeter(meters.get(position));

            // The Meeter is looked up at click time, so the click reports whatever sits at this
            // index when tapped.
            holder.itemView.setOnClickListener(view -> {
                if (listener != null)
                    listener.onMeeterChosen(meters.get(position));
            });
        } else {

            LoadingViewHolder h = (LoadingViewHolder) holder;
            h.setBlueTheme();

            switch (loadingStatus)
            {
                case COMPLETED:
                    // The status row is hidden but still counted by getItemCount.
                    h.hide();
                    break;

                case SEARCHING:
                    // States still in progress pass View.VISIBLE as the second argument. FAILED
                    // and NOTHING_TO_SHOW pass View.GONE.
                    h.setReasonText(R.string.searching_for_people,View.VISIBLE);
                    break;

                case FAILED:
                    h.setReasonText(R.string.cannot_contact_server, View.GONE);
                    break;

                case NOTHING_TO_SHOW:
                    // When there is only one element in a list,
                    // it clearly means that there are currently no results
                    if(meters.size() == 1)
                        h.setReasonText(R.string.no_match, View.GONE);
                    else h.setReasonText(R.string.nothing_to_show, View.GONE);
                    break;

                case WAITING_FOR_LOCATION:
                    h.setReasonText(R.string.waiting_for_location, View.VISIBLE);
                    break;

                case ALMOST_READY:
                    h.setReasonText(R.string.almost_ready, View.VISIBLE);
                    break;

                default:
                    // Covers LOADING and every other status not listed.
                    h.setReasonText(R.string.loading,View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Sets a new status for the current loading status text.
     *
     * @param status New loading status
     */
    public void setLoadingStatus(LoadingStatus status)
    {
        loadingStatus = status;
    }
}
