/*
 * Binds a chat message's text and time to a row.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;

public class MyMessageViewHolder  extends RecyclerView.ViewHolder{
	private TextView message;
	private TextView time;

	public MyMessageViewHolder(View itemView) {
		super(itemView);

		this.message = itemView.findViewById(R.id.message);
		this.time = itemView.findViewById(R.id.messageTime);
	}

	public void setData(String message, String time){
		this.message.setText(message);
		// "YESTERDAY" is a marker that is swapped for the localized string; time must not be null,
		// since equals is called on it.
		if(time.equals("YESTERDAY")){
			this.time.setText(R.string.yesterday);
		}else{
			this.time.setText(time);
		}
	}
}
