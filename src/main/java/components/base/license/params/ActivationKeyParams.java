/*
 * Holds the inputs of an activation key: a license count, an activation date and an agent id, with
 * no product type or dealer number. Each accessor locks the instance, and the Date is kept by
 * reference, not copied.
 */
package components.base.license.params;

import java.util.Date;

/**
 * Parameters of an activation key.
 */
public class ActivationKeyParams {

	private int numberOfLicesenses;
	private Date activationDate;
	private String agentId;

	public synchronized int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public synchronized void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = numberOfLicesenses;
	}

	public synchronized Date getActivationDate() {
		return activationDate;
	}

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
