package components.base.services;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * The Agent Service ID List
 */
@XmlRootElement(name = "agentServiceLinkList")
public class AgentServiceLinkList extends ArrayList<AgentServiceLink> {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "agentServiceLink")
	public AgentServiceLinkList getList() {
		return this;
	}

	/**
	 * Get a list of ONLY requested service
	 * 
	 * @param serviceType the service Type used to filter
	 * 
	 * @return the filtered list
	 */
	public AgentServiceLinkList getByService(int serviceType) {
		AgentServiceLinkList out = new AgentServiceLinkList();

		for (AgentServiceLink item : this) {
			if ((!StringUtils.isNullOrEmpty(item.getAgentId())) && (item.getServiceType() == serviceType))
				out.add(item);

		}

		return out;
	}

	/**
	 * Save the list to an XML file
	 * 
	 * @param fileName file name to save list to
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public synchronized void saveServiceLinkList(String fileName) throws XMLStreamException, IOException {
		XMLMapper.toXMLFileBuffered(this, fileName, 64 * 1024);
	}

	/**
	 * load the list from an XML file
	 * 
	 * @param fileName filename to load list from
	 * @return The ServiceLinkList
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public static AgentServiceLinkList loadServiceLinkList(String fileName) throws XMLStreamException, IOException {
		if (StringUtils.isNullOrEmpty(fileName))
			return new AgentServiceLinkList();
		if (!new File(fileName).exists())
			return new AgentServiceLinkList();
		return XMLMapper.fromXMLFile(fileName, AgentServiceLinkList.class);
	}

	public AgentServiceLink addNew(AgentServiceLink value) {
		super.add(value);
		return value;
	}

}
