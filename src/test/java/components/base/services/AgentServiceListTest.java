/*
 * Checks AgentServiceList and AgentServiceLinkList lookups, need checks and XML persistence. The
 * filters test uses two services for one agent id in different case, one for a second agent, and
 * one with a null agent id that the list reports as a server-wide service. The asserts show that
 * agent ids match case-insensitively and that results keep insertion order. The save tests write a
 * file, read it back field by field and check that loading from an empty, null or missing path
 * gives an empty list.
 */
package components.base.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.mapper.DateAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AgentServiceListTest {

	/**
	 * The same parsed day is used for the subscription date and the free-until date, with null as
	 * the unsubscription date, as saveAndLoad reads them back. The connector id is "conn-" plus
	 * the type; for service_KFS that is "conn-4".
	 */
	static AgentService service(String agentId, int type, boolean enabled) throws Exception {
		Date day = new DateAdapter().unmarshal("2025-06-30");
		return new AgentService(agentId, type, enabled, day, null, day, "conn-" + type);
	}

	@Test
	public void filters() throws Exception {
		AgentService aWidget = service("AGENT-A", AgentService.service_WIDGET, true);
		AgentService aRpc = service("agent-a", AgentService.service_RPC, false);
		AgentService bWidget = service("agent-b", AgentService.service_WIDGET, false);
		AgentService serverSds = service(null, AgentService.service_SDS, false);
		AgentServiceList list = new AgentServiceList();
		list.addAll(Arrays.asList(aWidget, aRpc, bWidget, serverSds));

		// Enabled and disabled widget entries are both returned, in list order.
		assertEquals(Arrays.asList(aWidget, bWidget), list.getByService(AgentService.service_WIDGET));
		// The server-wide SDS entry is left out along with the widget entries, so only agent
		// services come back.
		assertEquals(Arrays.asList(aRpc), list.getNotByService(AgentService.service_WIDGET));
		// "Agent-A" finds entries stored as "AGENT-A" and "agent-a".
		assertEquals(Arrays.asList(aWidget, aRpc), list.getAgentServices("Agent-A"));
		assertSame(aRpc, list.getAgentService("AGENT-a", AgentService.service_RPC));
		// null when the agent has no entry of that type.
		assertNull(list.getAgentService("agent-b", AgentService.service_RPC));
		assertEquals(Arrays.asList(serverSds), list.getServerFullServices());
		assertSame(serverSds, list.getServerFullService(AgentService.service_SDS));
		assertNull(list.getServerFullService(AgentService.service_WIDGET));

		// Enabled comes from the agent's own entry: aWidget is enabled, aRpc is not, and agent-c
		// has no entry.
		assertTrue(list.isServiceEnabled("agent-a", AgentService.service_WIDGET));
		assertFalse(list.isServiceEnabled("agent-a", AgentService.service_RPC));
		assertFalse(list.isServiceEnabled("agent-c", AgentService.service_WIDGET));
		// needed: enabled by an agent, or wanted by the server for all
		assertTrue(list.isServiceNeeded(AgentService.service_WIDGET));
		// RPC's only entry, agent-a's, is disabled, and there is no server-wide RPC entry.
		assertFalse(list.isServiceNeeded(AgentService.service_RPC));
		// SDS is needed through the server-wide entry alone, even though that entry is disabled.
		assertTrue(list.isServiceNeeded(AgentService.service_SDS));
		assertTrue(list.isServiceNeeded("agent-a", AgentService.service_WIDGET));
		// agent-b's widget entry is disabled, and agent-a's enabled entry does not count for
		// agent-b.
		assertFalse(list.isServiceNeeded("agent-b", AgentService.service_WIDGET));
		// agent-b has no SDS entry, yet the server-wide one makes it needed.
		assertTrue(list.isServiceNeeded("agent-b", AgentService.service_SDS));
	}

	@Test
	public void saveAndLoad(@TempDir Path dir) throws Exception {
		AgentServiceList list = new AgentServiceList();
		// addNew returns the added service, so the dealer number is set in the same expression.
		list.addNew(service("agent-a", AgentService.service_KFS, true)).setDealerNo(12);
		list.addNew(service(null, AgentService.service_THINAGENT, false));
		String file = dir.resolve("services.xml").toString();
		list.saveServiceList(file);
		// Dates are written as date text rather than as milliseconds.
		assertTrue(Files.readString(Path.of(file)).contains("2025-06-30"));

		AgentServiceList loaded = AgentServiceList.loadServiceList(file);
		assertEquals(2, loaded.size());
		AgentService a = loaded.get(0);
		assertEquals("agent-a", a.getAgentId());
		assertEquals(AgentService.service_KFS, a.getServiceType());
		assertTrue(a.isServiceEnabled());
		assertEquals(12, a.getDealerNo());
		assertEquals("conn-4", a.getConnectorId());
		// The dates compare equal after the round trip, so what is written keeps all the precision
		// that DateAdapter's parsed day carries.
		assertEquals(list.get(0).getSubscriptionDate(), a.getSubscriptionDate());
		assertNull(a.getUnsubscriptionDate());
		assertEquals(list.get(0).getSubscriptionFreeUntil(), a.getSubscriptionFreeUntil());
		assertNull(loaded.get(1).getAgentId());
		assertEquals(AgentService.service_THINAGENT, loaded.get(1).getServiceType());

		// An empty path and a missing file both give an empty list rather than null or an
		// exception.
		assertTrue(AgentServiceList.loadServiceList("").isEmpty());
		assertTrue(AgentServiceList.loadServiceList(dir.resolve("none.xml").toString()).isEmpty());
	}

	@Test
	public void linkList(@TempDir Path dir) throws Exception {
		AgentServiceLinkList links = new AgentServiceLinkList();
		// Rows are agent id and service type; the third has an empty agent id.
		for (Object[] l : new Object[][] { { "agent-a", 1 }, { "agent-b", 2 }, { "", 1 }, { "agent-c", 1 } }) {
			AgentServiceLink link = links.addNew(new AgentServiceLink());
			link.setAgentId((String) l[0]);
			link.setServiceType((Integer) l[1]);
		}
		// Type 1 matches three links, but the empty-id one is left out, so agent-a and agent-c
		// remain in insertion order.
		AgentServiceLinkList widgets = links.getByService(1);
		assertEquals(2, widgets.size());
		assertEquals("agent-a", widgets.get(0).getAgentId());
		assertEquals("agent-c", widgets.get(1).getAgentId());

		String file = dir.resolve("links.xml").toString();
		links.saveServiceLinkList(file);
		AgentServiceLinkList loaded = AgentServiceLinkList.loadServiceLinkList(file);
		// All four links are saved, including the empty-id one, and filtering the loaded list
		// drops it again.
		assertEquals(4, loaded.size());
		assertEquals("agent-b", loaded.get(1).getAgentId());
		assertEquals(2, loaded.get(1).getServiceType());
		assertEquals(2, loaded.getByService(1).size());
		// A null path also gives an empty list.
		assertTrue(AgentServiceLinkList.loadServiceLinkList(null).isEmpty());
		assertTrue(AgentServiceLinkList.loadServiceLinkList(dir.resolve("none.xml").toString()).isEmpty());
	}
}
