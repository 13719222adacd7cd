/*
 * Profile of another user built from a key/value map, plus a distance from a given position in
 * kilometres rounded to one decimal. It is Comparable on that distance, so sorting a list of
 * Meeters puts the nearest first. It is Serializable, so it can be carried inside an Invitation.
 */
package app.quarebex.obj;

import android.location.Location;

import app.quarebex.obj.enums.Gender;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class Meeter implements Comparable<Meeter>, Serializable {
    private String uid;
    private String name;
    /**
     * Kilometres with one decimal, or -1 when unknown.
     */
    private double distance;
    private String phoneNumber;
    private Gender gender;
    private byte[] profileImageBytes;
    private double lat;
    private double lon;
    private long age;
    private String bio;
    private String dateOfBirth;
    private double rating;
    private boolean phoneVisibility=false;

    /**
     * Keys not listed in the switch are ignored and missing keys leave their defaults, for example
     * lat and lon stay 0.
     */
    public Meeter(Map<String,Object> data,double latitude,double longitude){
        for(String key:data.keySet()){
            switch (key){
                case "Uid":
                    this.uid=(String) data.get(key);
                    break;
                case "Name":
                    this.name=(String) data.get(key);
                    break;
                case "Picture":
                    this.profileImageBytes=(byte[]) data.get(key);
                    break;
                case "Phone":
                    this.phoneNumber=(String) data.get(key);
                    break;
                case "PhoneVisibility":
                    this.phoneVisibility= Boolean.parseBoolean(String.valueOf(data.get(key)));
                    break;
                case "Lat":
                    // Lat and Lon must be boxed Doubles; any other numeric type throws
                    // ClassCastException.
                    this.lat =(double) data.get(key);
                    break;
                case "Lon":
                    this.lon =(double) data.get(key);
                    break;
                case "Rating":
                    this.rating = ((Number) Objects.requireNonNull(data.get("Rating"))).doubleValue();
                    break;
                case "Gender":
                    // valueOf throws IllegalArgumentException for a name that is not a Gender
                    // constant.
                    this.gender= Gender.valueOf((String)data.get(key));
                    break;
                case "Age":
                    this.age = (long) data.get(key);
                    break;
                case "Bio":
                    this.bio=(String) data.get(key);
                    break;
                case "Birth":
                    this.dateOfBirth=(String)data.get(key);
                    break;


            }
        }
        // The distance is computed after the loop so that lat and lon are already set; a caller
        // latitude of exactly 0 is treated as unknown.
        if(latitude==0){
            distance=-1;
        }else
            calculateDistance(latitude,longitude);
    }

    public long getAge() {
        return age;
    }
    public String getUid() {
        return uid;
    }
    public String getName() {
        return name;
    }
    public byte[] getProfileImageBytes() {
        return profileImageBytes;
    }
    public double getDistance() {
        return distance;
    }
    public boolean isPhoneVisible() {
        return phoneVisibility;
    }
    public Gender getGender() {
        return gender;
    }
    public String getBio() {
        return bio;
    }

    /**
     * Gives -1 when either given coordinate is -1; otherwise it measures from this Meeter's lat
     * and lon to the given point.
     */
    public void calculateDistance(double _lat, double _lon){
        if(_lat!=-1&&_lon!=-1){
            Location from=new Location("From");
            Location to=new Location("To");
            from.setLatitude(this.lat);
            from.setLongitude(this.lon);
            to.setLatitude(_lat);
            to.setLongitude(_lon);
            // distanceTo returns metres; dividing by 100 and rounding gives hundreds of metres,
            // and dividing by 10.0 gives kilometres. For example, 2345 m becomes 23.45, rounds to
            // 23, then 2.3 km; 2350 m becomes 23.5, rounds to 24, then 2.4 km.
            this.distance=Math.round(from.distanceTo(to)/100f)/10.0;
        }else {
            this.distance=-1;
        }
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }

    @Override
    public String toString() {
        // Reports only whether a picture is present, not its bytes.
        return "Meeter{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", distance=" + distance +
                ", gender=" + gender +
                ", profileImage=" + (profileImageBytes!=null) +
                '}';
    }

    public double getRating() {
        return rating;
    }

    /**
     * Nearer first. Unknown distances (-1) sort ahead of known ones.
     */
    @Override
    public int compareTo(Meeter meeter) {
        return Double.compare(this.getDistance(), meeter.getDistance());
    }
}
