/*
 * Names the fields of a user record. toString gives each constant its key string, which differs
 * from name(); for example, DATE_OF_BIRTH gives "Birth" and LATITUDE gives "Lat".
 */
package app.quarebex.obj.enums;

public enum FirestoreKey {
    NAME,
    DATE_OF_BIRTH,
    PHONE_NUMBER,
    GENDER,
    VISIBLE,
    AGE,
    LATITUDE,
    LONGITUDE,
    MEET_COUNT,
    RATING,
    BIO,
    PHONE_VISIBILITY;

    @Override
    public String toString() {
        // valueOf(name()) returns this same constant. Every current constant has a case, so a new
        // constant needs one too, or toString returns null.
        switch (FirestoreKey.valueOf(name())) {
            case NAME: return "Name";
            case GENDER: return "Gender";
            case PHONE_NUMBER: return "Phone";
            case DATE_OF_BIRTH: return "Birth";
            case VISIBLE: return "Visible";
            case LATITUDE: return "Lat";
            case LONGITUDE: return "Lon";
            case AGE: return "Age";
            case RATING: return "Rating";
            case MEET_COUNT: return "MeetCount";
            case BIO: return "Bio";
            case PHONE_VISIBILITY: return "PhoneVisibility";
        }
        return null;
    }
}
