/*
 * Shows loading progress, a status message and a refresh button for an invitations list, and
 * forwards refresh presses to an OnRefreshPressed listener. initProgress first resets to the
 * loading layout and then adjusts it for the given LoadingStatus, so each call yields the same
 * views for a status whatever came before. Both click handlers read the listener field at press
 * time, so setListener has to run before the button is pressed.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnRefreshPressed;

public class RefreshViewHolder extends RecyclerView.ViewHolder {
	private ProgressBar progressBar;
	private TextView progressText;
	private Button refreshButton;
	private OnRefreshPressed listener;

	public RefreshViewHolder(View itemView) {
		super(itemView);

		this.progressBar = itemView.findViewById(R.id.progressBar);
		this.progressText = itemView.findViewById(R.id.progressText);
		this.refreshButton = itemView.findViewById(R.id.refreshButton);
		this.refreshButton.setOnClickListener(c->{
			listener.onRefreshPressed();
		});
	}

	public void setListener(OnRefreshPressed listener){
		this.listener = listener;
	}

	/**
	 * Changes only the bar, the button and the text; the text's visibility stays as it is, so
	 * after COMPLETED has hidden it the message stays hidden.
	 */
	public void setNothingToShow(){
		progressBar.setVisibility(View.GONE);
		refreshButton.setVisibility(View.VISIBLE);
		progressText.setText(R.string.no_new_invitations);
	}

	public void initProgress(LoadingStatus status) {
		refreshButton.setOnClickListener(v->listener.onRefreshPressed());

		refreshButton.setVisibility(View.GONE);
		progressText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		switch (status) {
			case NOTHING_TO_SHOW:
				progressBar.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
				progressText.setText(R.string.nothing_to_show);
				break;
			case LOADING:
				progressText.setText(R.string.loading_your_invites);
				break;
			case DOWNLOADING_INFO:
				progressText.setText(R.string.downloading_data);
				break;
			// COMPLETED is the only status that hides the text, leaving just the refresh button.
			case COMPLETED:
				progressBar.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.GONE);
				break;
			case NO_NEW_INVITES:
				progressBar.setVisibility(View.GONE);
				progressText.setText(R.string.no_new_invitations);
				refreshButton.setVisibility(View.VISIBLE);
				break;
			case FAILED:
				progressBar.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
				progressText.setText(R.string.failed_to_load_invitations);
				break;

		}
	}
}
