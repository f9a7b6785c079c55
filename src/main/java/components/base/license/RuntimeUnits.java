package components.base.license;

/**********************************************************
 * Used to describe what kind of time unit the expiration 
 * date has.
 */

public enum RuntimeUnits {
	Days,
	Months;
	
    public int getValue() {
        return value;
    }
    
    public String getName() {
        return name();
    }
    
    /**
     * Unlike the other enums this one is 0-based: Days is 0 and Months is 1. get returns null for
     * any other value.
     */
    private int value = ordinal();
    
    public static RuntimeUnits get(int value) {
        for (RuntimeUnits type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
