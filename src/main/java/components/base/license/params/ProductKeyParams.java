/*
 * Holds the inputs of a product key: product type, dealer number, license count, a license date,
 * and two runtimes, one for the license and one for support, each a unit plus a count.
 * ProductExtensionKeyParams extends this class with nothing added, so any field added here also
 * belongs to extension keys. Every accessor is synchronized on the instance, which makes each
 * single read or write visible across threads but does not make a series of setters atomic.
 */
package components.base.license.params;

import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;

import java.util.Date;

/**
 * Parameters of a product key.
 */
public class ProductKeyParams {

	private int numberOfLicesenses;
	private ProductTypes productType;
	private int dealerNo;
	private RuntimeUnits runtimeUnitLicense;
	private int runtimeLicense;
	/**
	 * Support has its own unit, so a 12 Months license can pair with 90 Days of support.
	 */
	private RuntimeUnits runtimeUnitSupport;
	private int runtimeSupport;
	private Date licenseDate;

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
}
