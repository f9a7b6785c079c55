package components.base.services;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * The Service Subscription exchange List
 */
@XmlRootElement(name = "agentServicesList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AgentServiceList extends ArrayList<AgentService> {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "agentService")
	public AgentServiceList getList() {
		return this;
	}

	/**
	 * Get a list of ONLY requested service
	 * 
	 * @param serviceType the service Type used to filter
	 * 
	 * @return the filtered list
	 */
	public AgentServiceList getByService(int serviceType) {
		AgentServiceList out = new AgentServiceList();

		for (AgentService item : this) {
			if ((!StringUtils.isNullOrEmpty(item.getAgentId())) && (item.getServiceType() == serviceType))
				out.add(item);

		}

		return out;
	}

	/**
	 * Get a list of ALL BUT requested service
	 * 
	 * @param serviceType the service Type used to filter
	 * 
	 * @return the filtered list
	 */
	public AgentServiceList getNotByService(int serviceType) {
		AgentServiceList out = new AgentServiceList();

		for (AgentService item : this) {
			if ((!StringUtils.isNullOrEmpty(item.getAgentId())) && (item.getServiceType() != serviceType))
				out.add(item);

		}

		return out;
	}

	/**
	 * Get a list of agent Services
	 * 
	 * @param agentId the agent id used to filter
	 * 
	 * @return the filtered list
	 */
	public AgentServiceList getAgentServices(String agentId) {
		AgentServiceList out = new AgentServiceList();

		for (AgentService item : this) {
			if ((!StringUtils.isNullOrEmpty(item.getAgentId())) && (item.getAgentId().equalsIgnoreCase(agentId)))
				out.add(item);

		}

		return out;
	}

	/**
	 * Get a AgentService from list
	 * 
	 * @param agentId the agent id used to filter
	 * @param serviceType id
	 * @return AgentService
	 */
	public AgentService getAgentService(String agentId, int serviceType) {
		AgentService out = null;
		AgentServiceList result = getAgentServices(agentId);

		for (AgentService item : result) {
			if (item.getServiceType() == serviceType) {
				out = item;
				break;
			}
		}

		return out;
	}

	/**
	 * Get a list of Server Full Services
	 * 
	 * @return the filtered list
	 */
	public AgentServiceList getServerFullServices() {
		AgentServiceList out = new AgentServiceList();

		for (AgentService item : this) {
			if (StringUtils.isNullOrEmpty(item.getAgentId()))
				out.add(item);

		}

		return out;
	}

	/**
	 * get a Server Fulll Services
	 * 
	 * @param serviceType the service Type used to filter
	 * @return AgentService
	 */
	public AgentService getServerFullService(int serviceType) {
		for (AgentService item : this) {
			if ((item.getServiceType() == serviceType) && (StringUtils.isNullOrEmpty(item.getAgentId())))
				return item;
		}

		return null;
	}

	/**
	 * returns true if service is enabled for agent
	 * 
	 * @param agentId the agent id
	 * @param serviceType the service Type used to filter
	 * @return serviceEnabled
	 */
	public boolean isServiceEnabled(String agentId, int serviceType) {
		AgentService current = getAgentService(agentId, serviceType);
		if (current == null)
			return false;
		else
			return current.isServiceEnabled();
	}

	/**
	 * returns true if service is needed by somebody, means agent wants it OR server WANTS it for all
	 * 
	 * @param serviceType the service Type used to filter
	 * @return if service is needed
	 */
	public boolean isServiceNeeded(int serviceType) {
		// Server Full Service
		for (AgentService item : this) {
			if ((item.getServiceType() == serviceType) && (StringUtils.isNullOrEmpty(item.getAgentId())))
				return true;
			// -- check for agent service
			if ((item.getServiceType() == serviceType) && (item.isServiceEnabled()))
				return true;
		}

		return false;
	}

	/**
	 * returns true if service is needed by somebody, means agent wants it OR server WANTS it for all
	 * 
	 * @param agentId id
	 * @param serviceType the service Type used to filter
	 * @return if service is needed
	 */
	public boolean isServiceNeeded(String agentId, int serviceType) {
		// Server Full Service
		for (AgentService item : this) {
			if ((item.getServiceType() == serviceType) && (StringUtils.isNullOrEmpty(item.getAgentId())))
				return true;
			// -- check for agent service
			if ((!StringUtils.isNullOrEmpty(item.getAgentId())) && item.getAgentId().equalsIgnoreCase(agentId))
				if ((item.getServiceType() == serviceType) && (item.isServiceEnabled()))
					return true;
		}

		return false;
	}

	/**
	 * Save the list to an XML file
	 * 
	 * @param fileName file name to save list to
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public synchronized void saveServiceList(String fileName) throws XMLStreamException, IOException {
		XMLMapper.toXMLFileBuffered(this, fileName, 64 * 1024);
	}

	/**
	 * load the list from an XML file
	 * 
	 * @param fileName filename to load list from
	 * @return The ServiceList
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public static AgentServiceList loadServiceList(String fileName) throws XMLStreamException, IOException {
		if (StringUtils.isNullOrEmpty(fileName))
			return new AgentServiceList();
		if (!new File(fileName).exists())
			return new AgentServiceList();
		return XMLMapper.fromXMLFile(fileName, AgentServiceList.class);
	}

	public AgentService addNew(AgentService value) {
		super.add(value);
		return value;
	}

}
