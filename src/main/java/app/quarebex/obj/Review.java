package app.quarebex.obj;

/**
 * A review document as toObject reads it (fromUid, rating, ratingText), plus its id and the Meeter
 * shown beside it. Remote reviews belong to another user and cannot be deleted.
 */
public class Review {
    private String id;
    private String fromUid;
    private float rating;
    private String ratingText;
    private Meeter meeterToShow;
    private boolean remote;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromUid() {
        return fromUid;
    }

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getRatingText() {
        return ratingText;
    }

    public void setRatingText(String ratingText) {
        this.ratingText = ratingText;
    }

    public Meeter getMeeterToShow() {
        return meeterToShow;
    }

    public void setMeeterToShow(Meeter meeterToShow, boolean remote) {
        this.meeterToShow = meeterToShow;
        this.remote = remote;
    }

    public boolean isRemote() {
        return remote;
    }
}
