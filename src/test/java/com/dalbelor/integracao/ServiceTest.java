/*
 * Checks over HTTP that a stored configuration reads back field by field, and that queued jobs
 * show as Pendente until they are deleted through /log/delete.
 */
package com.dalbelor.integracao;

import static com.dalbelor.integracao.Hosts.get;
import static com.dalbelor.integracao.Hosts.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The configuration and the queue of log entries, over HTTP against the deployed WAR. */
public class ServiceTest {

	@Test
	public void configuracaoGravadaVoltaNoGet() throws Exception {
		Hosts.configure();
		String config = get("/config");
		// substring(1) drops the opening brace; each "key":"value" pair must then appear verbatim
		// in the GET.
		for (String field : Hosts.CONFIG.substring(1).split(",")) {
			assertTrue(field + " in " + config, config.contains(field));
		}
	}

	@Test
	public void jobsFicamPendentesAteSeremApagados() throws Exception {
		int ticket = Hosts.nextNumber();
		int tarefa = Hosts.nextNumber();
		assertTrue(get("/integracao/kayakojob/" + ticket).contains("<status>OK</status>"));
		// The redmine endpoint answers in JSON, not in the XML that kayakojob returns.
		assertTrue(get("/integracao/redmine/" + tarefa).contains("\"status\" :\"OK\""));

		String pendentes = get("/log/pendentes");
		assertTrue(pendentes, pendentes.contains("\"numero\":" + ticket + ",\"situacao\":\"Pendente\",\"tipo\":\"Kayako\""));
		assertTrue(pendentes, pendentes.contains("\"numero\":" + tarefa + ",\"situacao\":\"Pendente\",\"tipo\":\"Redmine\""));
		List<String[]> doTicket = logs("/log/numero/" + ticket);
		assertEquals(1, doTicket.size());
		assertEquals("Pendente", doTicket.get(0)[3]);

		for (int numero : new int[] { ticket, tarefa }) {
			// Index 0 is the entry id that the delete call needs.
			Hosts.http("DELETE", Hosts.SERVICE + "/log/delete/" + logs("/log/numero/" + numero).get(0)[0], null);
			assertEquals(0, logs("/log/numero/" + numero).size());
		}
	}
}
