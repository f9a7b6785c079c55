package components.base.license;

/**********************************************************
 * Used to describe the license keys. Gives an information
 * what this key is used for.
 */

public enum LicenseKeyTypes {
	ProductKey,
	ActivationKey,
	DeActivationKey,
	SupportKey,
	DemoKey,
	MacActivationKey,
	ProductExtensionKey;
	
    public int getValue() {
        return value;
    }
    
    public String getName() {
        return name();
    }
    
    /**
     * Values are 1-based: ProductKey is 1 and ProductExtensionKey is 7. Reordering or inserting
     * constants changes these numbers.
     */
    private int value = ordinal() + 1;
    
    /**
     * Unknown values, including 0, return null.
     */
    public static LicenseKeyTypes get(int value) {
        for (LicenseKeyTypes type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
