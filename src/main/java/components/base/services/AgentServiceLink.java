package components.base.services;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Link of an agent to a service
 */
@XmlRootElement
public class AgentServiceLink {

	/**
	 * the agent Id
	 */
	private String agentId;

	/**
	 * the service, one of the service ids of AgentService
	 */
	private int serviceType;

	/**
	 * @return the agentId
	 */
	public synchronized String getAgentId() {
		return agentId;
	}

	/**
	 * @param agentId the agentId to set
	 */
	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	/**
	 * @return the serviceType
	 */
	public synchronized int getServiceType() {
		return serviceType;
	}

	/**
	 * @param serviceType the serviceType to set
	 */
	public synchronized void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}
}
