/*
 * Builds a product key from filled ProductKeyParams, decodes it with a second LicenseKey and
 * prints the values read back, then alters one character and tries to decode that. Generating and
 * decoding use separate LicenseKey objects, so the values reach the reader only through the key
 * string. The license date is the time of the run, so the output changes between runs.
 */
import components.base.license.LicenseKey;
import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;
import components.base.license.params.ProductKeyParams;
import components.base.license.values.ProductKeyValues;

import java.util.Date;

/**
 * Makes a product key, reads it back and shows that a damaged key is refused.
 */
public class LicenseExample {

	public static void main(String[] args) throws Exception {
		ProductKeyParams params = new ProductKeyParams();
		params.setProductType(ProductTypes.SCServer);
		params.setNumberOfLicesenses(25);
		params.setDealerNo(10001);
		params.setLicenseDate(new Date());
		// Each runtime is a unit plus a count, set by separate calls: 12 Months of license and 90
		// Days of support.
		params.setRuntimeUnitLicense(RuntimeUnits.Months);
		params.setRuntimeLicense(12);
		params.setRuntimeUnitSupport(RuntimeUnits.Days);
		params.setRuntimeSupport(90);

		LicenseKey generator = new LicenseKey();
		generator.setParams(params);
		String key = generator.generateKey();
		System.out.println("Product key:     " + key);

		LicenseKey decoded = new LicenseKey();
		decoded.decodeKey(key);
		ProductKeyValues values = new ProductKeyValues();
		decoded.setValues(values);
		System.out.println("Key type:        " + values.getKeyType());
		System.out.println("Product:         " + values.getProductType() + " (" + decoded.getProductName() + ")");
		System.out.println("Licenses:        " + values.getNumberOfLicesenses());
		System.out.println("Dealer:          " + values.getDealerNo());
		System.out.println("License date:    " + values.getLicenseDate());
		System.out.println("License until:   " + values.getLicenseValidUntil());
		System.out.println("Support until:   " + values.getSupportValidUntil());
		System.out.println("License active:  " + decoded.isLicenseActive());

		// change one character of the key
		char c = key.charAt(0) == 'A' ? 'B' : 'A';
		// Picks a first character that surely differs, so exactly one character changes: a key
		// starting with 'Q' becomes 'A...', and one starting with 'A' becomes 'B...'.
		String damaged = c + key.substring(1);
		try {
			new LicenseKey().decodeKey(damaged);
			System.out.println("Damaged key " + damaged + " was accepted");
		} catch (Exception ex) {
			System.out.println("Damaged key " + damaged + " refused: " + ex.getMessage());
		}
	}
}
