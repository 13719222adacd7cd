/*
 * Binds one Meeter to a list row showing avatar, name, gender, distance and age. Each view is
 * written on every call, so a recycled row shows only the latest meeter.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.Gender;

import com.bumptech.glide.Glide;

public class MeeterViewHolder extends RecyclerView.ViewHolder{
	private TextView nameText;
	private TextView genderText;
	private TextView distanceText;
	private TextView ageText;
	private ImageView profileImage;

	public MeeterViewHolder(View view) {
		super(view);

		this.nameText = view.findViewById(R.id.meeterFindName);
		this.genderText = view.findViewById(R.id.meeterFindGender);
		this.distanceText = view.findViewById(R.id.meeterFindDistance);
		this.ageText = view.findViewById(R.id.meeterFindAge);
		this.profileImage = view.findViewById(R.id.meeterFindProfileImage);
	}

	public void setMeeter(Meeter meeter) {
		// No profile bytes means a bundled avatar chosen by gender: the woman icon for FEMALE and
		// the man icon otherwise.
		if (meeter.getProfileImageBytes() == null) {
			if (meeter.getGender() == Gender.FEMALE) {
				Glide.with(itemView).load(itemView.getResources().getDrawable(R.drawable.ic_avatar_woman,null)).into(profileImage);
			} else {
				Glide.with(itemView).load(itemView.getResources().getDrawable(R.drawable.ic_avatar_man,null)).into(profileImage);
			}
		} else {
			Glide.with(itemView).load(meeter.getProfileImageBytes()).into(profileImage);
		}

		nameText.setText(meeter.getName());
		// The Gender constant carries its own string resource id, so the label follows the device
		// language.
		genderText.setText(meeter.getGender().getStringResId());

		// -1 stands for an unknown distance; any other value, for example 5, fills the format
		// argument of kilometres_away_short.
		if(meeter.getDistance()==-1){
			distanceText.setText(R.string.unknown_distance);
		}else{
			distanceText.setText(itemView.getResources().getString(R.string.kilometres_away_short,meeter.getDistance()));
		}

		ageText.setText(itemView.getResources().getString(R.string.years_old_short,meeter.getAge()));
	}
}
