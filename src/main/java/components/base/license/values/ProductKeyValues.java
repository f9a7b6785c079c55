/*
 * Holds what is read back from a product key, which the example program prints field by field
 * after decoding. It repeats every ProductKeyParams input and adds the key type, the two end dates
 * licenseValidUntil and supportValidUntil, and two ids. ProductExtensionKeyValues extends it with
 * nothing added, so it is also the shape of extension key values. All state sits in private fields
 * behind accessors synchronized on the instance.
 */
package components.base.license.values;

import components.base.license.LicenseKeyTypes;
import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;

import java.util.Date;

/**
 * Values read from a product key.
 */
public class ProductKeyValues {

	private int numberOfLicesenses;
	private ProductTypes productType;
	private LicenseKeyTypes keyType;
	private int dealerNo;
	/**
	 * Each runtime is a pair of unit and count: the example sets Months with 12 for the license
	 * and Days with 90 for support, and reads them back here.
	 */
	private RuntimeUnits runtimeUnitLicense;
	private int runtimeLicense;
	private RuntimeUnits runtimeUnitSupport;
	private int runtimeSupport;
	private Date licenseDate;
	/**
	 * The two end dates are stored, not computed: this class never derives them from licenseDate
	 * and the runtimes, so whoever fills it keeps them consistent.
	 */
	private Date licenseValidUntil;
	private Date supportValidUntil;
	/**
	 * Ids are ints that stay 0 until set.
	 */
	private int licenseId;
	private int baseLicenseId;

	public synchronized int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public synchronized void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = numberOfLicesenses;
	}

	public synchronized ProductTypes getProductType() {
		return productType;
	}

	public synchronized void setProductType(ProductTypes productType) {
		this.productType = productType;
	}

	public synchronized LicenseKeyTypes getKeyType() {
		return keyType;
	}

	public synchronized void setKeyType(LicenseKeyTypes keyType) {
		this.keyType = keyType;
	}

	public synchronized int getDealerNo() {
		return dealerNo;
	}

	public synchronized void setDealerNo(int dealerNo) {
		this.dealerNo = dealerNo;
	}

	public synchronized RuntimeUnits getRuntimeUnitLicense() {
		return runtimeUnitLicense;
	}

	public synchronized void setRuntimeUnitLicense(RuntimeUnits runtimeUnitLicense) {
		this.runtimeUnitLicense = runtimeUnitLicense;
	}

	public synchronized int getRuntimeLicense() {
		return runtimeLicense;
	}

	public synchronized void setRuntimeLicense(int runtimeLicense) {
		this.runtimeLicense = runtimeLicense;
	}

	public synchronized RuntimeUnits getRuntimeUnitSupport() {
		return runtimeUnitSupport;
	}

	public synchronized void setRuntimeUnitSupport(RuntimeUnits runtimeUnitSupport) {
		this.runtimeUnitSupport = runtimeUnitSupport;
	}

	public synchronized int getRuntimeSupport() {
		return runtimeSupport;
	}

	public synchronized void setRuntimeSupport(int runtimeSupport) {
		this.runtimeSupport = runtimeSupport;
	}

	public synchronized Date getLicenseDate() {
		return licenseDate;
	}

	public synchronized void setLicenseDate(Date licenseDate) {
		this.licenseDate = licenseDate;
	}

	public synchronized Date getLicenseValidUntil() {
		return licenseValidUntil;
	}

	/**
	 * Dates are held by reference; changing a returned Date changes the stored one.
	 */
	public synchronized void setLicenseValidUntil(Date licenseValidUntil) {
		this.licenseValidUntil = licenseValidUntil;
	}

	public synchronized Date getSupportValidUntil() {
		return supportValidUntil;
	}

	public synchronized void setSupportValidUntil(Date supportValidUntil) {
		this.supportValidUntil = supportValidUntil;
	}

	public synchronized int getLicenseId() {
		return licenseId;
	}

	public synchronized void setLicenseId(int licenseId) {
		this.licenseId = licenseId;
	}

	public synchronized int getBaseLicenseId() {
		return baseLicenseId;
	}

	public synchronized void setBaseLicenseId(int baseLicenseId) {
		this.baseLicenseId = baseLicenseId;
	}
}
