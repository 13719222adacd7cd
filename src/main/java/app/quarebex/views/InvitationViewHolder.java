/*
 * Binds one Invitation to a list row: the inviter's avatar and name, the meeting date and time, a
 * summary sentence of gender, distance and age, and a background that marks accepted invitations.
 * Every view and the background are set on each call, so a reused row carries nothing over.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.Invitation;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.Gender;

import com.bumptech.glide.Glide;

public class InvitationViewHolder extends RecyclerView.ViewHolder{
	private TextView invitationName;
	private TextView invitationText;
	private TextView invitationTime;
	private ImageView profileImage;

	public InvitationViewHolder(View itemView) {
		super(itemView);

		this.invitationName = itemView.findViewById(R.id.invitationName);
		this.invitationText = itemView.findViewById(R.id.invitationText);
		this.invitationTime = itemView.findViewById(R.id.invitationTime);
		this.profileImage = itemView.findViewById(R.id.profileImage);
	}

	public void setInvitation(Invitation invitation){
		Meeter invitationMeeter = invitation.getMeeter();

		// Without profile bytes, the avatar falls back by gender: FEMALE gets the woman icon and
		// any other gender gets the man icon.
		if(invitationMeeter.getProfileImageBytes()==null){
			if(invitationMeeter.getGender()==Gender.FEMALE){
				Glide.with(itemView).load(itemView.getContext().getDrawable(R.drawable.ic_avatar_woman)).into(profileImage);
			}else{
				Glide.with(itemView).load(itemView.getContext().getDrawable(R.drawable.ic_avatar_man)).into(profileImage);
			}
		}else {
			Glide.with(itemView).load(invitationMeeter.getProfileImageBytes()).into(profileImage);
		}
		invitationName.setText(invitation.getMeeter().getName());
		invitationTime.setText(itemView.getResources().getString(R.string.invitation_view_time_format,invitation.getMeetDate(),invitation.getMeetTime()));

		String distance;

		// A distance of -1 means unknown and shows the unknown_distance string; any other value,
		// say 3, is passed into kilometres_away_short as its format argument.
		if(invitation.getMeeter().getDistance()==-1){
			distance = itemView.getResources().getString(R.string.unknown_distance);
		}else{
			distance = itemView.getResources().getString(R.string.kilometres_away_short,invitation.getMeeter().getDistance());
		}

		// The summary format takes three arguments in order: the localized word for woman or man
		// (non-FEMALE genders use man), the distance text built above, and the age.
		invitationText.setText(itemView.getResources().getString(
						R.string.invitation_text_format,
						itemView.getResources().getString((invitation.getMeeter().getGender()==Gender.FEMALE?R.string.woman:R.string.man)),
						distance,
						invitation.getMeeter().getAge())
		);

		if(invitation.isAccept()){
			itemView.setBackground(itemView.getContext().getDrawable(R.drawable.invitation_background_accepted));
		}else{
			itemView.setBackground(itemView.getContext().getDrawable(R.drawable.invitation_background));
		}
	}
}
