package components.base.services;

import components.base.mapper.DateAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * the Agent Service Subscription
 */
@XmlRootElement
public class AgentService {

	/**
	 * Service WIDGET
	 */
	public static final int service_WIDGET = 1;

	/**
	 * Service SDS
	 */
	public static final int service_SDS = 2;

	/**
	 * Service RPC
	 */
	public static final int service_RPC = 3;

	/**
	 * Service KFS
	 */
	public static final int service_KFS = 4;

	/**
	 * SERVICE_THINAGENT
	 */
	public static final int service_THINAGENT = 5;

	/**
	 * dealer No
	 */
	private int dealerNo;

	/**
	 * @return the dealerNo
	 */
	public synchronized int getDealerNo() {
		return dealerNo;
	}

	/**
	 * @param dealerNo the dealerNo to set
	 */
	public synchronized void setDealerNo(int dealerNo) {
		this.dealerNo = dealerNo;
	}

	/**
	 * Server Id
	 */
	private String serverId;

	/**
	 * @return the serverId
	 */
	public synchronized String getServerId() {
		return serverId;
	}

	/**
	 * @param serverId the serverId to set
	 */
	public synchronized void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public AgentService() {
	};

	public AgentService(String agentId, int serviceType, boolean serviceEnabled, Date subscriptionDate,
			Date unsubscriptionDate, Date subscriptionFreeUntil) {
		this.agentId = agentId;
		this.serviceType = serviceType;
		this.serviceEnabled = serviceEnabled;
		this.subscriptionDate = subscriptionDate;
		this.unsubscriptionDate = unsubscriptionDate;
		this.subscriptionFreeUntil = subscriptionFreeUntil;

	}

	public AgentService(String agentId, int serviceType, boolean serviceEnabled, Date subscriptionDate,
			Date unsubscriptionDate, Date subscriptionFreeUntil, String connectorId) {
		this.agentId = agentId;
		this.serviceType = serviceType;
		this.serviceEnabled = serviceEnabled;
		this.subscriptionDate = subscriptionDate;
		this.unsubscriptionDate = unsubscriptionDate;
		this.subscriptionFreeUntil = subscriptionFreeUntil;
		this.connectorId = connectorId;
	}

	/**
	 * the agent Id
	 */
	private String agentId;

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
	 * the service given by service id above
	 */
	private int serviceType;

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

	/**
	 * If true service is enabled (subscribed)
	 */
	private boolean serviceEnabled = false;

	/**
	 * @return the serviceEnabled
	 */
	public synchronized boolean isServiceEnabled() {
		return serviceEnabled;
	}

	/**
	 * @param serviceEnabled the serviceEnabled to set
	 */
	public synchronized void setServiceEnabled(boolean serviceEnabled) {
		this.serviceEnabled = serviceEnabled;
	}

	/**
	 * If true service is running
	 */
	private boolean serviceRunning = false;

	/**
	 * @return the serviceRunning
	 */
	public synchronized boolean isServiceRunning() {
		return serviceRunning;
	}

	/**
	 * @param serviceRunning the serviceRunning to set
	 */
	public synchronized void setServiceRunning(boolean serviceRunning) {
		this.serviceRunning = serviceRunning;
	}

	/**
	 * the subscription date
	 */
	private Date subscriptionDate;

	/**
	 * @return the subscriptionDate
	 */
	@XmlJavaTypeAdapter(value = DateAdapter.class)
	public synchronized Date getSubscriptionDate() {
		return subscriptionDate;
	}

	/**
	 * @param subscriptionDate the subscriptionDate to set
	 */
	public synchronized void setSubscriptionDate(Date subscriptionDate) {
		this.subscriptionDate = subscriptionDate;
	}

	/**
	 * the unsubscription date
	 */
	private Date unsubscriptionDate;

	/**
	 * @return the unsubscriptionDate
	 */
	@XmlJavaTypeAdapter(value = DateAdapter.class)
	public synchronized Date getUnsubscriptionDate() {
		return unsubscriptionDate;
	}

	/**
	 * @param unsubscriptionDate the unsubscriptionDate to set
	 */
	public synchronized void setUnsubscriptionDate(Date unsubscriptionDate) {
		this.unsubscriptionDate = unsubscriptionDate;
	}

	/**
	 * if <> NULL our free until Date
	 */
	private Date subscriptionFreeUntil;

	/**
	 * @return the subscriptionFreeUntil
	 */
	@XmlJavaTypeAdapter(value = DateAdapter.class)
	public synchronized Date getSubscriptionFreeUntil() {
		return subscriptionFreeUntil;
	}

	/**
	 * @param subscriptionFreeUntil the subscriptionFreeUntil to set
	 */
	public synchronized void setSubscriptionFreeUntil(Date subscriptionFreeUntil) {
		this.subscriptionFreeUntil = subscriptionFreeUntil;
	}

	/**
	 * our connectorId given us if service is enabled
	 */
	private String connectorId;

	/**
	 * @return the connectorId
	 */
	public synchronized String getConnectorId() {
		return connectorId;
	}

	/**
	 * @param connectorId the connectorId to set
	 */
	public synchronized void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	/**
	 * our connectorState
	 */
	private int connectorState;

	/**
	 * @return the connectorState
	 */
	public synchronized int getConnectorState() {
		return connectorState;
	}

	/**
	 * @param connectorState the connectorState to set
	 */
	public synchronized void setConnectorState(int connectorState) {
		this.connectorState = connectorState;
	}

	/**
	 * The Connector URL
	 */
	private String connectorUrl;

	/**
	 * @return the connectorUrl
	 */
	public synchronized String getConnectorUrl() {
		return connectorUrl;
	}

	/**
	 * @param connectorUrl the connectorUrl to set
	 */
	public synchronized void setConnectorUrl(String connectorUrl) {
		this.connectorUrl = connectorUrl;
	}

	/**
	 * The connectorStateText
	 */
	private String connectorStateText;

	/**
	 * @return the connectorStateText
	 */
	public synchronized String getConnectorStateText() {
		return connectorStateText;
	}

	/**
	 * @param connectorStateText the connectorStateText to set
	 */
	public synchronized void setConnectorStateText(String connectorStateText) {
		this.connectorStateText = connectorStateText;
	}

}
