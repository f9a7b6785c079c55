/*
 * Holds the inputs of a demo key: product type, dealer number, license count, a license runtime as
 * unit plus count, an activation date and an agent id. Unlike ProductKeyParams it has no support
 * runtime, and it takes an activation date in place of a license date.
 */
package components.base.license.params;

import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;

import java.util.Date;

/**
 * Parameters of a demo key.
 */
public class DemoKeyParams {

	private int numberOfLicesenses;
	private ProductTypes productType;
	private int dealerNo;
	/**
	 * runtimeUnitLicense and runtimeLicense form one pair, a unit and a count, set by separate
	 * calls; ints stay 0 and references null until set.
	 */
	private RuntimeUnits runtimeUnitLicense;
	private int runtimeLicense;
	private Date activationDate;
	private String agentId;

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

	public synchronized Date getActivationDate() {
		return activationDate;
	}

	/**
	 * The Date is stored by reference, so changing it after this call changes the params too.
	 */
	public synchronized void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public synchronized String getAgentId() {
		return agentId;
	}

	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}
}
