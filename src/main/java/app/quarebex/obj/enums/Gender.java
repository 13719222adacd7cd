/*
 * Gender choices. Only MALE and FEMALE map to a string resource; BOTH and NOT_SET return -1.
 */
package app.quarebex.obj.enums;

import app.quarebex.R;

public enum Gender {
    MALE,
    FEMALE,
    BOTH,
    NOT_SET;

    public int getStringResId(){
        switch (this){
            case MALE: return R.string.male;
            case FEMALE: return R.string.female;
        }
        return -1;
    }
}
