/*
 * Binds one Invitation to a recent-invites row, with the invited meeter's picture, the meeting
 * date, a localized reason label and a tint for invitations not yet accepted. setData does nothing
 * when given null, so the row then keeps whatever it showed before.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.ImageViewFactory;
import app.quarebex.obj.Invitation;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.InvitationReason;

import com.bumptech.glide.Glide;

import java.util.Locale;

public class RecentInviteViewHolder extends RecyclerView.ViewHolder {
	private ImageView picture;
	private TextView date;
	private TextView reason;
	private LinearLayout accepted;

	public RecentInviteViewHolder(View itemView) {
		super(itemView);

		this.picture = itemView.findViewById(R.id.picture);
		this.date = itemView.findViewById(R.id.date);
		this.reason = itemView.findViewById(R.id.reason);
		this.accepted = itemView.findViewById(R.id.acceptedBackground);

		// Rounding is applied once, since the same ImageView serves every later bind.
		ImageViewFactory.makeRound(picture,15.0F);
	}

	public void setData(Invitation invitation){
		if(invitation!=null){
			Meeter invitedMeeter = invitation.getMeeter();

			// The gender test here is on MALE, so FEMALE and any other gender get the woman icon,
			// the reverse of the holders that test FEMALE.
			if(invitedMeeter.getProfileImageBytes()==null){
					if(invitation.getMeeter().getGender()==Gender.MALE){
						Glide.with(itemView).load(itemView.getContext().getDrawable(R.drawable.ic_avatar_man)).into(picture);
					}else{
						Glide.with(itemView).load(itemView.getContext().getDrawable(R.drawable.ic_avatar_woman)).into(picture);
					}
			}else{
				Glide.with(itemView).load(invitedMeeter.getProfileImageBytes()).into(picture);
			}

			// The meeting date string is shown as given, with no formatting here.
			date.setText(invitation.getMeetDate());
			// The reason is upper-cased, whatever the device's language, to match an InvitationReason
			// constant. An unmatched name makes valueOf throw IllegalArgumentException.
			reason.setText(InvitationReason
					.valueOf(invitation.getReason().toUpperCase(Locale.ROOT))
					.getStringResourceId()
			);

			// Unaccepted invitations get the tint, and a reused row loses it for an accepted one.
			if(!invitation.isAccept()){
				accepted.setBackgroundColor(itemView.getResources().getColor(R.color.colorUnacceptedInvitation,null));
			}else accepted.setBackground(null);
		}
	}
}
