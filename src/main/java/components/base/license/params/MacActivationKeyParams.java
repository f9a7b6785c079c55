package components.base.license.params;

import java.util.Date;

/**
 * Parameters of a MAC activation key. The agent id is set on the LicenseKey with setAgentId.
 */
public class MacActivationKeyParams {

	private int numberOfLicesenses;
	private Date activationDate;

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
}
