/*
 * Lists the reasons an invitation can carry. The methods map each reason to an icon drawable, a
 * label string resource, a request name string and a body text resource. Every method has a case
 * for each of the six constants, so its fallback line is reached only if a constant is added
 * without a case.
 */
package app.quarebex.obj.enums;

import app.quarebex.R;

public enum InvitationReason {
    ANYTHING,
    COFFEE,
    DRINK,
    MEAL,
    SHOP,
    SPORT;

    /**
     * Unlike the other lookups, this one throws IllegalStateException for an unmapped constant
     * instead of returning a marker value.
     */
    public int getResourceId(){
        switch (this){
            case DRINK: return R.drawable.drink;
            case SHOP: return R.drawable.shop;
            case MEAL: return R.drawable.meal;
            case COFFEE: return R.drawable.coffee;
            case SPORT: return R.drawable.sport;
            case ANYTHING: return R.drawable.anywhere;
        }
        throw new IllegalStateException("Resource unknown");
    }

    public int getStringResourceId(){
        switch (this){
            case DRINK: return R.string.reason_drink;
            case SHOP: return R.string.reason_shop;
            case MEAL: return R.string.reason_meal;
            case COFFEE: return R.string.reason_coffee;
            case SPORT: return R.string.reason_sport;
            case ANYTHING: return R.string.reason_anywhere;
        }
        return -1;
    }

    /**
     * These plain strings are fixed text rather than resources, so they do not change with the
     * device language.
     */
    public String getRequestName(){
        switch (this){
            case DRINK: return "Drink";
            case SHOP: return "Shop";
            case MEAL: return "Meal";
            case COFFEE: return "Coffee";
            case SPORT: return "Sport";
            case ANYTHING: return "Anything";
        }
        return null;
    }

    /**
     * Returns -1 for an unmapped constant, as getStringResourceId does, so callers must not pass
     * that value to resource lookups.
     */
    public int getBodyResource(){
        switch (this){
            case DRINK: return R.string.body_drink;
            case SHOP: return R.string.body_shop;
            case MEAL: return R.string.body_meal;
            case COFFEE: return R.string.body_coffee;
            case SPORT: return R.string.body_sport;
            case ANYTHING: return R.string.body_anywhere;
        }
        return -1;
    }

}
