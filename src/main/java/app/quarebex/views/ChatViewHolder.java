/*
 * Binds one Chat to a chat-list row: the last message preview, its time, the other participant's
 * name and avatar, and an unread badge. setChat writes every view on each call and resets the
 * badge and background when there is nothing unread, so a recycled row shows nothing left over
 * from an earlier chat.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.Chat;
import app.quarebex.obj.ImageViewFactory;
import app.quarebex.obj.enums.Gender;

import com.bumptech.glide.Glide;

public class ChatViewHolder extends RecyclerView.ViewHolder {
	private ImageView profilePicture;
	private TextView meeterName;
	private TextView lastMessage;
	private TextView lastMessageTime;
	private TextView newMessages;

	public ChatViewHolder(View itemView) {
		super(itemView);
		this.profilePicture = itemView.findViewById(R.id.meeterChatImage);
		this.meeterName = itemView.findViewById(R.id.name);
		this.lastMessage = itemView.findViewById(R.id.lastMessage);
		this.lastMessageTime = itemView.findViewById(R.id.lastMessageTime);
		this.newMessages = itemView.findViewById(R.id.newMessages);
	}

	public void setChat(Chat chat) {
		// The preview is the formatted message at the last index of the parsed messages; when that
		// lookup gives null, the row shows the no_messages string instead.
		if (chat.getFormattedMessageAtIndex(chat.getParsedMessages().size() - 1) != null) {
			lastMessage.setText(chat.getFormattedMessageAtIndex(chat.getParsedMessages().size() - 1));

		} else {
			lastMessage.setText(R.string.no_messages);
		}
		// "YESTERDAY" is a marker value returned by getLastMessageTime and is swapped here for the
		// localized string; any other value is shown as given.
		if (chat.getLastMessageTime().equals("YESTERDAY")) {
			lastMessageTime.setText(R.string.yesterday);
		} else {
			lastMessageTime.setText(chat.getLastMessageTime());
		}
		meeterName.setText(chat.getOtherMeeter().getName());
		ImageViewFactory.makeRound(profilePicture);

		// Without profile bytes, a bundled avatar is chosen by gender: FEMALE gets the woman icon
		// and every other gender gets the man icon.
		if (chat.getOtherMeeter().getProfileImageBytes() == null) {
			if (chat.getOtherMeeter().getGender() == Gender.FEMALE)
				Glide.with(itemView).load(itemView.getContext().getDrawable(R.drawable.ic_avatar_woman)).into(profilePicture);
			else
				Glide.with(itemView).load(itemView.getContext().getDrawable(R.drawable.ic_avatar_man)).into(profilePicture);
		} else {
			Glide.with(itemView).load(chat.getOtherMeeter().getProfileImageBytes()).into(profilePicture);
		}

		// The badge and unread background appear only for a positive count on the current user's
		// side, and a reused row loses them otherwise.
		if (chat.isUserMeeterOne()&&chat.getUnreadOne()>0) {
			newMessages.setVisibility(View.VISIBLE);
			newMessages.setText(Long.toString(chat.getUnreadOne()));
			itemView.setBackgroundColor(itemView.getResources().getColor(R.color.colorUnreadChat,null));
		} else if(!chat.isUserMeeterOne()&&chat.getUnreadTwo()>0){
			newMessages.setVisibility(View.VISIBLE);
			newMessages.setText(Long.toString(chat.getUnreadTwo()));
			itemView.setBackgroundColor(itemView.getResources().getColor(R.color.colorUnreadChat,null));
		} else {
			newMessages.setVisibility(View.GONE);
			itemView.setBackground(null);
		}
	}
}
