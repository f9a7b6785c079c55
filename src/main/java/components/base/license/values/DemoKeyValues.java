/*
 * Holds what is read back from a demo key: the DemoKeyParams inputs plus the key type, one license
 * id and a licenseValidUntil date. It has no support fields and, unlike the other values classes
 * here, no baseLicenseId. Accessors are synchronized per instance, so each single get or set is
 * atomic, but reading several fields is not one consistent snapshot.
 */
package components.base.license.values;

import components.base.license.LicenseKeyTypes;
import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;

import java.util.Date;

/**
 * Values read from a demo key.
 */
public class DemoKeyValues {

	private int numberOfLicesenses;
	private ProductTypes productType;
	private LicenseKeyTypes keyType;
	private int dealerNo;
	private RuntimeUnits runtimeUnitLicense;
	/**
	 * runtimeLicense counts units of runtimeUnitLicense; the two are only meaningful together.
	 */
	private int runtimeLicense;
	private Date activationDate;
	/**
	 * licenseValidUntil is set independently of activationDate and the license runtime; this class
	 * does not compute it from them.
	 */
	private Date licenseValidUntil;
	private String agentId;
	/**
	 * An int that stays 0 until setLicenseId is called.
	 */
	private int licenseId;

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

	public synchronized Date getActivationDate() {
		return activationDate;
	}

	public synchronized void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public synchronized Date getLicenseValidUntil() {
		return licenseValidUntil;
	}

	/**
	 * Stores the Date itself, not a copy.
	 */
	public synchronized void setLicenseValidUntil(Date licenseValidUntil) {
		this.licenseValidUntil = licenseValidUntil;
	}

	public synchronized String getAgentId() {
		return agentId;
	}

	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public synchronized int getLicenseId() {
		return licenseId;
	}

	public synchronized void setLicenseId(int licenseId) {
		this.licenseId = licenseId;
	}
}
