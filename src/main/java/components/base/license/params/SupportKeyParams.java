/*
 * Holds the inputs of a support key: a license count, a license date and a support runtime as unit
 * plus count. It carries no product type, dealer number or license runtime.
 */
package components.base.license.params;

import components.base.license.RuntimeUnits;

import java.util.Date;

/**
 * Parameters of a support key.
 */
public class SupportKeyParams {

	private int numberOfLicesenses;
	private Date licenseDate;
	private RuntimeUnits runtimeUnitSupport;
	private int runtimeSupport;

	public synchronized int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public synchronized void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = numberOfLicesenses;
	}

	public synchronized Date getLicenseDate() {
		return licenseDate;
	}

	/**
	 * The Date is kept by reference, not copied, so changing it later changes these params.
	 */
	public synchronized void setLicenseDate(Date licenseDate) {
		this.licenseDate = licenseDate;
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
}
