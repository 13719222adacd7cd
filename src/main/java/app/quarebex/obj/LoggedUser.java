/*
 * A process-wide singleton holding the signed-in user's profile, location and block list. setData
 * fills fields from a key/value map. setLocation stores a position fix and calls every registered
 * listener synchronously. asMeeter turns the user into a Meeter. clearData swaps in a fresh
 * instance, so any reference obtained earlier from getInstance keeps the old data and listeners.
 */
package app.quarebex.obj;

import android.location.Location;

import app.quarebex.obj.enums.Gender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LoggedUser {
    public interface OnLocationChanged{
        void onLocationChanged(double lat,double lon);
    }
    /**
     * Created lazily by getInstance and replaced by clearData.
     */
    private static LoggedUser instance = null;
    private String bio;
    private String uid;
    private String name;
    private Gender gender;
    private String dateOfBirth;
    private long age;
    private byte[] profileImageBytes;
    private boolean visible;
    /**
     * -1 marks "no fix yet" for latitude and longitude; Meeter.calculateDistance treats -1 as
     * unknown and gives a distance of -1.
     */
    private double longitude=-1;
    private double latitude=-1;
    private double rating=0;
    private boolean locationInitialized=false;
    private boolean phoneVisible=false;
    /**
     * Entries are matched against uids through toString; null until setData supplies "BlockList"
     * or addBlockedUser is called.
     */
    private List<Object> blockList;
    /**
     * Registered through addOnLocationListener; setLocation notifies each of them.
     */
    private List<OnLocationChanged> listeners = new ArrayList<>();

    private LoggedUser(){}
    public static LoggedUser getInstance(){
        if(null==instance){
            instance = new LoggedUser();
        }
        return instance;
    }
    public void setSavedData(String name,float rating){
        this.name=name;
        this.rating=rating;
    }
    /**
     * Only the static reference is replaced; this object keeps its fields.
     */
    public void clearData(){
        instance=new LoggedUser();
    }

    /**
     * Keys not listed in the switch are ignored; each listed value is cast to the type its field
     * needs, so a value of another type throws ClassCastException.
     */
    public void setData(Map<String,Object> data){
        for(String key:data.keySet()){
            switch (key) {
                case "Name":
                    this.name = (String) data.get(key);
                    break;
                case "Picture":
                    this.profileImageBytes = (byte[]) data.get(key);
                    break;
                case "Rating":
                    this.rating = ((Number) Objects.requireNonNull(data.get(key))).doubleValue();
                    break;
                case "Gender":
                    // Any string other than "MALE" maps to FEMALE; a null value throws
                    // NullPointerException.
                    if (((String) data.get(key)).equals("MALE")) {
                        gender = Gender.MALE;
                    } else {
                        gender = Gender.FEMALE;
                    }
                    break;
                case "Visible":
                    this.visible = (boolean) data.get(key);
                    break;
                case "Bio":
                    this.bio = (String) data.get(key);
                    break;
                case "PhoneVisibility":
                    // String.valueOf accepts either a Boolean or a String; only "true" in any
                    // letter case gives true.
                    this.phoneVisible = Boolean.parseBoolean(String.valueOf(data.get(key)));
                    break;
                case "Uid":
                    this.uid = (String) data.get(key);
                    break;
                case "Birth":
                    this.dateOfBirth = (String) data.get(key);
                    break;
                case "Age":
                    // Casting an Object to long unboxes a Long only; an Integer value throws
                    // ClassCastException.
                    this.age = (long) data.get(key);
                    break;
                case "BlockList":
                    this.blockList = (List<Object>) data.get(key);
                    break;
            }
        }
    }
    public long getAge() {
        return age;
    }
    public void setAge(long age) {
        this.age = age;
    }
    public String getDateOfBirth() {
        return dateOfBirth;
    }
    /**
     * Listeners are called synchronously with latitude first, then longitude, on every update.
     */
    public void setLocation(Location location){
        this.longitude=location.getLongitude();
        this.latitude=location.getLatitude();
        // This marks that a real fix has arrived, so callers do not have to test for -1.
        this.locationInitialized=true;
        if(listeners.size()>0) {
            for(OnLocationChanged l:listeners){
                l.onLocationChanged(latitude,longitude);
            }
        }
    }
    public String getBio() {
        return bio;
    }
    public boolean isPhoneVisible() {
        return phoneVisible;
    }
    public Gender getGender() {
        return gender;
    }
    public void setRating(double rating) {
        this.rating = rating;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public void setBio(String bio) {
        this.bio = bio;
    }
    public byte[] getProfileImageBytes() {
        return profileImageBytes;
    }
    public boolean isVisible() {
        return visible;
    }
    public double getLongitude() {
        return longitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public String getName() {
        return name;
    }
    public String getUid() {
        return uid;
    }
    public void addOnLocationListener(OnLocationChanged listener){
        listeners.add(listener);
    }
    public void removeOnLocationListener(OnLocationChanged listener){
        listeners.remove(listener);
    }
    public boolean isLocationInitialized() {
        return locationInitialized;
    }
    public double getRating() {
        return rating;
    }
    /**
     * Removes only the first matching entry; blockList must not be null here, unlike in
     * isUserBlocked.
     */
    public void removeFromBlockList(String uid){
        for(int i=0;i<blockList.size();i++){
            if(blockList.get(i).toString().equals(uid)){
                blockList.remove(i);
                break;
            }
        }
    }
    public void addBlockedUser(String user){
        // The list is created on the first block when setData gave none.
        if(blockList==null)
            blockList=new ArrayList<>();
        blockList.add(user);
    }
    public boolean isUserBlocked(String uid){
        if(blockList==null){
            return false;
        }
        for(Object obj:blockList){
            if(obj.toString().equals(uid)){
                return true;
            }
        }
        return false;
    }

    public void setProfileImageBytes(byte[] profileImageBytes) {
        this.profileImageBytes = profileImageBytes;
    }
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Only Picture and Name are copied, so the Meeter's uid is null and its own lat and lon stay
     * 0. Its distance is therefore measured from (0, 0) to the user's position, or is -1 when
     * latitude is 0 or -1.
     */
    public Meeter asMeeter(){
        Map<String,Object> m=new HashMap<>();
        m.put("Picture",profileImageBytes);
        m.put("Name",name);
        return new Meeter(m,latitude,longitude);
    }
    public List<Object> getBlockList() {
        return blockList;
    }


}
