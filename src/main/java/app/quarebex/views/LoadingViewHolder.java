/*
 * Shows a progress bar and a status message for a list that is loading chats or reviews, or hides
 * the row altogether. setLoadingStatus maps a LoadingStatus to text, setReasonText sets text and
 * bar directly, and setBlueTheme switches the bar and text to white.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.enums.LoadingStatus;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
	public ProgressBar progressBar;
	public TextView reasonText;

	public LoadingViewHolder(View view) {
		super(view);
		progressBar = view.findViewById(R.id.progressLoading);
		reasonText = view.findViewById(R.id.loadingReason);
	}

	/**
	 * isChatLoading chooses between chat and review wording for LOADING and FAILED; the other
	 * statuses ignore it.
	 */
	public void setLoadingStatus(LoadingStatus status, boolean isChatLoading) {
		// The bar is shown first, and only NOTHING_TO_SHOW hides it; statuses without a case here
		// keep the bar visible and the previous text.
		progressBar.setVisibility(View.VISIBLE);

		switch (status) {
			case ALMOST_READY:
				reasonText.setText(R.string.almost_ready);
				break;
			case NOTHING_TO_SHOW:
				progressBar.setVisibility(View.GONE);
				reasonText.setText(itemView.getResources().getString(R.string.nothing_to_show));
				break;
			case LOADING:
				if (isChatLoading) {
					reasonText.setText(R.string.loading_chats);
				} else {
					reasonText.setText(itemView.getResources().getString(R.string.loading_reviews));
				}
				break;
			case FAILED:
				if (isChatLoading) {
					reasonText.setText(R.string.failed_to_load_chats);
				} else {
					reasonText.setText(R.string.failed_to_load_reviews);
				}
				break;
		}
	}

	public void setBlueTheme() {
		progressBar.setIndeterminateDrawable(itemView.getContext().getDrawable(R.drawable.progress_bar_drawable_white));
		reasonText.setTextColor(itemView.getContext().getColor(R.color.colorWhite));
	}

	public void setReasonText(int textResource, int progressBarVisibility) {
		// Only this method undoes hide(); setLoadingStatus leaves the row's visibility as it is.
		itemView.setVisibility(View.VISIBLE);
		reasonText.setText(textResource);
		progressBar.setVisibility(progressBarVisibility);
	}

	public void hide() {
		itemView.setVisibility(View.GONE);
	}
}
