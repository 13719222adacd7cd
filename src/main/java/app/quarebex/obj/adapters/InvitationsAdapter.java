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
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnItemSelected;
import app.quarebex.obj.interfaces.OnRefreshPressed;
import app.quarebex.views.InvitationViewHolder;
import app.quarebex.views.RefreshViewHolder;

import java.util.List;

/**
 * A null element marks the refresh row. With a sort other than SORT_ALL, rows are picked by each
 * invitation's show flag rather than by position.
 */
public class InvitationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final int ITEM_TYPE = 0;
    public static final int REFRESH_TYPE = 1;

    /**
     * Sort codes, kept apart from the view type codes 0 and 1. Any other value passed to
     * setSortOrder makes getItemCount throw.
     */
    public static final int SORT_ALL = 20;
    public static final int SORT_ACCEPTED = 21;
    public static final int SORT_SENT = 22;

    private LoadingStatus loadingStatus = LoadingStatus.LOADING;
    private Context context;
    private List<Invitation> invitations;
    private OnItemSelected listener;
    private OnRefreshPressed refreshListener;
    private int sortOrder = SORT_ALL;

    /**
     * Initiate adapter class for list of invitations.
     *
     * @param invitations List of invitations
     * @param context     Context for this adapter
     * @param listener    OnItemSelected that will be called when selector is pressed for item
     * @param refreshListener OnRefreshPressed listener that will be for Refresh view holder
     */
    public InvitationsAdapter(List<Invitation> invitations, Context context, OnItemSelected listener, OnRefreshPressed refreshListener)
    {
        this.invitations = invitations;
        this.context = context;
        this.listener = listener;
        this.refreshListener = refreshListener;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The null element is the refresh row, and onCreateViewHolder builds a RefreshViewHolder
        // for every type other than ITEM_TYPE.
        if(invitations.get(position) == null) return REFRESH_TYPE;
        return ITEM_TYPE;
    }

    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of the given type
     * to represent an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an
     * XML layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(ViewHolder, int)}. Since it will be re-used to display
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
        if(viewType == ITEM_TYPE) {
            return new InvitationViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.invitation_view, parent, false)
            );
        }
        return new RefreshViewHolder(
                LayoutInflater.from(context).inflate(R.layout.refresh_view, parent, false)
        );
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method
     * should update the contents of the {@link ViewHolder#itemView} to reflect the item at
     * the given position.
     * <p>
     * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this
     * method again if the position of the item changes in the data set unless the item itself
     * is invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item
     * inside this method and should not keep a copy of it. If you need the position of an
     * item later on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()}
     * which will have the updated adapter position.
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
        if(holder instanceof InvitationViewHolder)
        {

            // When sorted, some items in the list
            // are not shown
            if(sortOrder != SORT_ALL)
            {
                // Row n shows the n-th invitation flagged to show, so rows take matching
                // invitations in list order.
                int correctPosition = 0;
                for(int i = 0, shown = 0; i < invitations.size(); i++)
                    if(invitations.get(i) != null)
                        if(invitations.get(i).isShow() && shown++ == position)
                        {
                            correctPosition = i;
                            break;
                        }

                // From here on, position is the index in the list, not the row, and that index is
                // what the click listener reports.
                position = correctPosition;
            }

            int finalPosition = position;
           holder.itemView.setOnClickListener(view -> {
               if(listener != null)
                   listener.onItemSelected(finalPosition);
           });

            ((InvitationViewHolder) holder).setInvitation(invitations.get(position));

        }
        else if(holder instanceof RefreshViewHolder)
        {
            RefreshViewHolder h = (RefreshViewHolder) holder;
            h.setListener(refreshListener);

            // Shows "nothing to show" only when loading is COMPLETED and the list holds just the
            // refresh element. Every other case shows the loading status.
            if (loadingStatus != LoadingStatus.COMPLETED || invitations.size() != 1)
                h.initProgress(loadingStatus);
            else h.setNothingToShow();
        }
    }

    /**
     * @param sortOrder Current sort order defined as a constant.
     */
    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }


    public void setLoadingStatus(LoadingStatus status)
    {
        loadingStatus = status;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount()
    {
        // getItemCount must run before the binds under a filtered sort, because it sets the show
        // flags that onBindViewHolder reads. E.g. [A accepted, B, C accepted, null] with
        // SORT_ACCEPTED gives 2 rows showing A, then C.
        if(loadingStatus != LoadingStatus.COMPLETED || invitations.size() == 1)
            return 1;

        // Leaves out the last element, e.g. 4 elements give 3 rows.
        if(sortOrder == SORT_ALL)
            return invitations.size()-1;

        if(sortOrder == SORT_ACCEPTED)
        {
            int count = 0;
            for(int i = 0; i < invitations.size(); i++)
            {
                if(invitations.get(i) != null)
                {
                    if(invitations.get(i).isAccept()) {
                        count++;
                        invitations.get(i).setShow(true);
                    }
                    else invitations.get(i).setShow(false);
                }
            }
            return count;
        }

        if(sortOrder == SORT_SENT)
        {
            // SORT_SENT keeps invitations whose sender UID equals the logged-in user's UID.
            String uid = LoggedUser.getInstance().getUid();
            int count = 0;
            for(int i = 0; i < invitations.size(); i++)
            {
                if(invitations.get(i) != null)
                {
                    if(invitations.get(i).getFromUID().equals(uid)) {
                        count++;
                        invitations.get(i).setShow(true);

                    }
                    else invitations.get(i).setShow(false);
                }
            }
            return count;
        }

        // Reached for any sort order other than the three constants.
        throw new IllegalStateException("Could not get item count, sort order might not be set.");
    }
}
