/*
 * Binds a Meeter's avatar and name to a compact row.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.ImageViewFactory;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.Gender;

import com.bumptech.glide.Glide;

public class QuickInvitationViewHolder extends RecyclerView.ViewHolder {

	private ImageView profileImage;
	private TextView username;

	public QuickInvitationViewHolder(View view) {
		super(view);

		profileImage = view.findViewById(R.id.profileImage);
		username = view.findViewById(R.id.username);
		// Rounding is set once here, because this ImageView is reused for every meeter the holder
		// later binds.
		ImageViewFactory.makeRound(profileImage);
	}

	public void initMeeter(Meeter meeter){
		// Without profile bytes, the avatar falls back to a bundled icon: the woman icon for
		// FEMALE and the man icon for any other gender.
		if (meeter.getProfileImageBytes() == null) {
			if (meeter.getGender() == Gender.FEMALE) {
				Glide.with(itemView).load(itemView.getResources().getDrawable(R.drawable.ic_avatar_woman, null)).into(profileImage);
			} else {
				Glide.with(itemView).load(itemView.getResources().getDrawable(R.drawable.ic_avatar_man, null)).into(profileImage);
			}
		} else {
			Glide.with(itemView).load(meeter.getProfileImageBytes()).into(profileImage);
		}

		username.setText(meeter.getName());
	}
}
