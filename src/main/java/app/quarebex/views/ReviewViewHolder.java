/*
 * Binds one Review to a row with the shown meeter's avatar and name, the rating as text and as
 * stars, and a delete button for reviews that are not remote. Pressing delete passes the review's
 * id to the OnDeleteReview given with that bind.
 */
package app.quarebex.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.Review;
import app.quarebex.obj.enums.Gender;

import com.bumptech.glide.Glide;

public class ReviewViewHolder extends RecyclerView.ViewHolder {

	private ImageView imageView;
	private TextView nameAndSurname;
	private TextView ratingText;
	private RatingBar rating;
	private ImageView deleteButton;

	public ReviewViewHolder(View itemView) {
		super(itemView);

		this.imageView = itemView.findViewById(R.id.profileImage);
		this.nameAndSurname = itemView.findViewById(R.id.name);
		this.ratingText = itemView.findViewById(R.id.ratingText);
		this.rating = itemView.findViewById(R.id.rating);
		this.deleteButton = itemView.findViewById(R.id.deleteReview);

	}

	public void setReview(Review review, OnDeleteReview listener){
		Meeter reviewMeeter = review.getMeeterToShow();

		// Without profile bytes, the avatar falls back by gender: the woman icon for FEMALE and
		// the man icon otherwise.
		if(reviewMeeter.getProfileImageBytes()==null){
			if(reviewMeeter.getGender()==Gender.FEMALE){
				Glide
						.with(itemView)
						.load(itemView.getContext().getDrawable(R.drawable.ic_avatar_woman))
						.into(imageView);
			}else{
				Glide
						.with(itemView)
						.load(itemView.getContext().getDrawable(R.drawable.ic_avatar_man))
						.into(imageView);
			}
		}else{
			Glide
					.with(itemView)
					.load(reviewMeeter.getProfileImageBytes())
					.into(imageView);

		}
		// Remote reviews hide the button but keep its earlier click handler; local ones get a
		// fresh handler on each bind, so a reused row deletes the review it currently shows.
		if(review.isRemote()){
			deleteButton.setVisibility(View.GONE);
		}else{
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(c->{
				listener.deleteReview(review.getId());
			});
		}

		nameAndSurname.setText(review.getMeeterToShow().getName());
		ratingText.setText(review.getRatingText());
		rating.setRating(review.getRating());
	}

	public interface OnDeleteReview{
		void deleteReview(String id);
	}
}
