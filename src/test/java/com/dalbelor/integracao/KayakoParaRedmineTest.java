/*
 * Calls the synchronous endpoint and checks what it leaves in both databases. The cases are a
 * created issue and its later update, the refusal of a number that has a pending or in-progress
 * job, attachment names, and an unknown Sistema. Tickets are seeded through Hosts.ticket and read
 * back over JDBC, because the response only reports a status and a message.
 */
package com.dalbelor.integracao;

import static com.dalbelor.integracao.Hosts.customValue;
import static com.dalbelor.integracao.Hosts.get;
import static com.dalbelor.integracao.Hosts.logs;
import static com.dalbelor.integracao.Hosts.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** GET /integracao/kayako/{id}: a Kayako ticket integrated into Redmine now. */
public class KayakoParaRedmineTest {

	@BeforeClass
	public static void configurar() throws Exception {
		// Stores the local configuration once for the whole class.
		Hosts.configure();
	}

	private static String integrar(int ticket) throws Exception {
		return get("/integracao/kayako/" + ticket);
	}

	@Test
	public void criaIssueEDepoisAtualiza() throws Exception {
		int ticket = Hosts.ticket("Contábil (CSW)", 2);
		// A successful run answers this exact XML, with an empty msg.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><integracao><status>OK</status><msg></msg></integracao>",
				integrar(ticket));

		int issue = Hosts.issueOf(ticket);
		assertTrue(issue > 0);
		assertEquals("23", value("kayako", "SELECT ticketstatusid FROM swtickets WHERE ticketid = ?", ticket));
		// Sistema "Contábil (CSW)" lands in project proj-csw, and Previsão 31/12/2030 becomes due
		// date 2030-12-31. Tracker, status and priority are compared as the ids 1, 1 and 6.
		assertEquals("proj-csw 1 1 6 2030-12-31", value("redmine", "SELECT CONCAT_WS(' ', p.identifier, i.tracker_id, i.status_id,"
				+ " i.priority_id, i.due_date) FROM issues i JOIN projects p ON p.id = i.project_id WHERE i.id = ?", issue));
		String description = value("redmine", "SELECT description FROM issues WHERE id = ?", issue);
		// The description starts with the first post, includes the internal note and ends with a
		// link back to the Kayako ticket view.
		assertTrue(description, description.startsWith("Ao gravar dá erro.") && description.contains("Nota interna")
				&& description.endsWith("\"Ticket\":http://localhost/kayako/staff/index.php?/Tickets/Ticket/View/" + ticket));
		assertEquals("0", customValue(issue, 1));
		assertEquals("CT001", customValue(issue, 13));
		// The Kayako title "2-Alto impacto c/ contorno" comes out as "2-Alto impacto com
		// contorno".
		assertEquals("2-Alto impacto com contorno", customValue(issue, 16));
		// Field 36 holds the ticket number, which the concurrency test below also uses to detect
		// the issue.
		assertEquals(String.valueOf(ticket), customValue(issue, 36));
		assertEquals("ABC Indústria", customValue(issue, 42));
		assertEquals(value("redmine", "SELECT id FROM versions WHERE name = '2.5.10'"), customValue(issue, 46));
		// 16 bytes, the size of the seeded attachment.
		assertEquals("log" + ticket + ".txt 16", value("redmine", "SELECT CONCAT_WS(' ', filename, filesize) FROM attachments"
				+ " WHERE container_type = 'Issue' AND container_id = ?", issue));
		assertEquals("suporte", value("redmine", "SELECT u.login FROM watchers w JOIN users u ON u.id = w.user_id"
				+ " WHERE w.watchable_type = 'Issue' AND w.watchable_id = ?", issue));
		// get(0) takes the first entry listed for the ticket.
		assertEquals("OK", logs("/log/numero/" + ticket).get(0)[3]);

		// The ticket comes back in progress after the controller released it, now urgent in Kayako
		// and low in the custom priority, with an assignee in Redmine.
		Thread.sleep(7000);
		// Puts the Kayako ticket back to status 5 with priority 1, and changes Prioridade from
		// Urgente to Baixa.
		Hosts.sql("kayako", "UPDATE swtickets SET ticketstatusid = 5, priorityid = 1 WHERE ticketid = ?", ticket);
		Hosts.sql("kayako", "UPDATE swcustomfieldvalues SET fieldvalue = 'Baixa' WHERE typeid = ? AND customfieldid = 87", ticket);
		Hosts.sql("redmine", "UPDATE issues SET assigned_to_id = (SELECT id FROM users WHERE login = 'suporte') WHERE id = ?", issue);
		assertTrue(integrar(ticket).contains("<status>OK</status>"));

		// The status, priority and target version ids of the updated issue.
		assertEquals("9 43 227", value("redmine", "SELECT CONCAT_WS(' ', status_id, priority_id, fixed_version_id) FROM issues"
				+ " WHERE id = ?", issue));
		// Field 16 now follows Kayako priority 1, not the Prioridade field that was set to Baixa.
		assertEquals("1-Operação Parada", customValue(issue, 16));
		assertEquals("23", value("kayako", "SELECT ticketstatusid FROM swtickets WHERE ticketid = ?", ticket));
		// The second run updates the same issue instead of creating a new one.
		assertEquals(issue, Hosts.issueOf(ticket));
	}

	@Test
	public void recusaSoONumeroQueTemJobPendente() throws Exception {
		// A counter number with no Kayako ticket behind it; it is only queued as a job.
		int naFila = Hosts.nextNumber();
		int foraDoDepartamento = Hosts.ticket("Contábil (CSW)", 2);
		// Department 200 is Suporte Contábil (CSW), outside department 100 where the seeded
		// tickets start.
		Hosts.sql("kayako", "UPDATE swtickets SET departmentid = 200 WHERE ticketid = ?", foraDoDepartamento);
		get("/integracao/kayakojob/" + naFila);
		try {
			String recusa = integrar(naFila);
			// The refusal names the number followed by " j".
			assertTrue(recusa, recusa.contains("<status>Erro</status>") && recusa.contains(naFila + " j"));
			// Another ticket, of a higher number, is not refused: outside the department it is OK and leaves no log.
			assertTrue(integrar(foraDoDepartamento).contains("<status>OK</status>"));
			assertEquals(0, logs("/log/numero/" + foraDoDepartamento).size());
			assertEquals("5", value("kayako", "SELECT ticketstatusid FROM swtickets WHERE ticketid = ?", foraDoDepartamento));
			assertEquals(0, Hosts.issueOf(foraDoDepartamento));
		} finally {
			// Removes the queued entry, or whatever the job made of it, so it does not outlive the
			// test.
			for (String[] log : logs("/log/numero/" + naFila)) {
				Hosts.http("DELETE", Hosts.SERVICE + "/log/delete/" + log[0], null);
			}
		}
	}

	@Test
	public void recusadoNaoLiberaOTicketQueAindaEstaSendoIntegrado() throws Exception {
		int ticket = Hosts.ticket("Contábil (CSW)", 2);
		ExecutorService chamadas = Executors.newFixedThreadPool(2);
		Future<String> primeira;
		try (Connection kayako = Hosts.db("kayako")) {
			// The ticket's row stays locked, so the first run waits at its Kayako update, its issue created.
			kayako.setAutoCommit(false);
			// With autocommit off, FOR UPDATE holds the row lock until the rollback below.
			PreparedStatement trava = kayako.prepareStatement("SELECT ticketid FROM swtickets WHERE ticketid = ? FOR UPDATE");
			trava.setInt(1, ticket);
			trava.executeQuery();
			primeira = chamadas.submit(() -> integrar(ticket));
			// Up to 100 polls 300 ms apart, about 30 seconds, until field 36 of some issue holds
			// the ticket number, meaning the first run has created its issue.
			for (int i = 0; i < 100 && value("redmine", "SELECT id FROM custom_values WHERE custom_field_id = 36 AND value = ?",
					String.valueOf(ticket)) == null; i++) {
				Thread.sleep(300);
			}
			// A second call made while the first is blocked is refused at once.
			assertTrue(integrar(ticket).contains(ticket + " j"));
			// Past the controller's sweep, the ticket of the first run is still refused.
			Thread.sleep(7000);
			// Runs on the pool with a 5-second limit, so a call that blocks on the lock fails the
			// test instead of hanging it.
			String recusa = chamadas.submit(() -> integrar(ticket)).get(5, TimeUnit.SECONDS);
			assertTrue(recusa, recusa.contains("<status>Erro</status>") && recusa.contains(ticket + " j"));
			// Releases the lock, letting the first run finish its Kayako update.
			kayako.rollback();
		}
		assertTrue(primeira.get(30, TimeUnit.SECONDS).contains("<status>OK</status>"));
		chamadas.shutdown();
	}

	@Test
	public void anexoComPastaNoNomeSobeSoComONome() throws Exception {
		int ticket = Hosts.ticket("Contábil (CSW)", 2);
		// Prefixes the stored file name with a folder.
		Hosts.sql("kayako", "UPDATE swattachments SET filename = CONCAT('anexos/', filename) WHERE ticketid = ?", ticket);
		assertTrue(integrar(ticket).contains("<status>OK</status>"));
		assertEquals("log" + ticket + ".txt 16", value("redmine", "SELECT CONCAT_WS(' ', filename, filesize) FROM attachments"
				+ " WHERE container_type = 'Issue' AND container_id = ?", Hosts.issueOf(ticket)));
	}

	@Test
	public void sistemaSemProjetoDaErro() throws Exception {
		int ticket = Hosts.ticket("Outro (XYZ)", 2);
		String erro = "Não foi possível encontrar o projeto no Redmine para o sistema informado.";
		// Nothing is created in Redmine; the message comes back in the response and is kept in the
		// error log.
		assertTrue(integrar(ticket).contains("<status>Erro</status><msg>" + erro + "</msg>"));
		assertTrue(get("/log/erros").contains("\"mensagem\":\"" + erro + "\",\"numero\":" + ticket));
		assertEquals(0, Hosts.issueOf(ticket));
	}
}
