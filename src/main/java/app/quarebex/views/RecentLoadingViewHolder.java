/*
 * Shows a status line for the recent-invitations list, with a progress bar that setNoInvites and
 * setFailed hide and setText shows.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;

public class RecentLoadingViewHolder extends RecyclerView.ViewHolder {
	private TextView textView;
	private ProgressBar progressBar;

	public RecentLoadingViewHolder(View itemView) {
		super(itemView);

		this.textView = itemView.findViewById(R.id.text);
		this.progressBar = itemView.findViewById(R.id.progress);
	}

	public void setNoInvites(){
		progressBar.setVisibility(View.GONE);
		textView.setText(R.string.no_recent_invitations);
	}
	public void setFailed(){
		progressBar.setVisibility(View.GONE);
		textView.setText(R.string.failed_to_load_invitations);
	}

	/**
	 * text is a string resource id, and calling this always brings the bar back into view.
	 */
	public void setText(int text){
		progressBar.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	/**
	 * Takes View.VISIBLE, View.INVISIBLE or View.GONE and changes only the bar, leaving the text
	 * as it is.
	 */
	public void setProgressBarVisibility(int val){
		progressBar.setVisibility(val);
	}
}
