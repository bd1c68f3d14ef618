/*
 * Tests the queued path end to end. Ticket and issue numbers are queued through
 * /integracao/kayakojob and /integracao/redmine, and each test then polls the log until the
 * scheduled job has run every entry. It then checks the Kayako rows, the posts written back and
 * the Redmine ordering. The last test instead builds an IntegracaoKayakoRedmine in this JVM and
 * calls updateKayako twice on the same instance.
 */
package com.dalbelor.integracao;

import static com.dalbelor.integracao.Hosts.awaitLog;
import static com.dalbelor.integracao.Hosts.get;
import static com.dalbelor.integracao.Hosts.issueOf;
import static com.dalbelor.integracao.Hosts.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Entries queued by /integracao/kayakojob and /integracao/redmine, run by the scheduled job alone. */
public class FilaDeJobsTest {

	@BeforeClass
	public static void configurar() throws Exception {
		// Points the deployed service at the local databases and Redmine before any entry is
		// queued.
		Hosts.configure();
	}

	/**
	 * Reads Redmine's custom field 48 (Ordem) from the issue's REST JSON. The assertion carries
	 * the whole JSON as its message, so a missing field shows what came back.
	 */
	private static int ordem(int issue) throws Exception {
		String json = Hosts.http("GET", Hosts.REDMINE + "/issues/" + issue + ".json", null);
		Matcher ordem = Pattern.compile("\"id\":48,\"name\":\"Ordem\",\"value\":\"(\\d+)\"").matcher(json);
		assertTrue(json, ordem.find());
		return Integer.parseInt(ordem.group(1));
	}

	private static String ticketRow(int ticket) throws Exception {
		// Status, department and type joined by spaces; a fresh ticket from Hosts.ticket reads "5
		// 100 35".
		return value("kayako", "SELECT CONCAT_WS(' ', ticketstatusid, departmentid, tickettypeid) FROM swtickets WHERE ticketid = ?", ticket);
	}

	private static String post(int ticket) throws Exception {
		// Only posts by staff 42 count, which leaves out the seed post that Hosts.ticket writes as
		// staff 7.
		return value("kayako", "SELECT CONCAT_WS('|', subject, isprivate, staffid, contents) FROM swticketposts WHERE ticketid = ?"
				+ " AND staffid = 42", ticket);
	}

	@Test
	public void ticketsNaFilaSaoIntegradosEOrdenados() throws Exception {
		int leve = Hosts.ticket("Contábil (CSW)", 3);
		// Priority 3 against priority 1, so the ranking check can tell the two issues apart.
		int grave = Hosts.ticket("Contábil (CSW)", 1);
		get("/integracao/kayakojob/" + leve);
		get("/integracao/kayakojob/" + grave);

		awaitLog(leve, "OK");
		awaitLog(grave, "OK");
		// Integration moved the status from 5 to 23 and kept department 100 and type 35.
		assertEquals("23 100 35", ticketRow(leve));
		// Field 16 holds the priority text with a lower-case i, so it is not the Kayako title
		// "3-Baixo Impacto" copied as stored.
		assertEquals("3-Baixo impacto", Hosts.customValue(issueOf(leve), 16));
		// Index 2 is numero: no pending entry may be left for the second ticket.
		assertTrue(Hosts.logs("/log/pendentes").stream().noneMatch(log -> log[2].equals(String.valueOf(grave))));
		// The priority-1 issue must get a lower Ordem than the priority-3 one.
		assertTrue(ordem(issueOf(grave)) < ordem(issueOf(leve)));
	}

	@Test
	public void tarefasDoRedmineVoltamAoKayako() throws Exception {
		int suporte = Hosts.ticket("Utilitários (UTL)", 2);
		int cancelado = Hosts.ticket("Contábil (CSW)", 2);
		int fechado = Hosts.ticket("Contábil (CSW)", 2);
		int novo = Hosts.ticket("Contábil (CSW)", 2);
		for (int ticket : new int[] { suporte, cancelado, fechado, novo }) {
			assertTrue(get("/integracao/kayako/" + ticket).contains("<status>OK</status>"));
			// Field 60 is the text the test later expects at the end of the post written back to
			// Kayako.
			Hosts.sql("redmine", "UPDATE custom_values SET value = ? WHERE customized_id = ? AND custom_field_id = 60",
					"Documentação " + ticket, issueOf(ticket));
		}
		// Three issues get Redmine statuses 13, 7 and 5; the fourth keeps the status it was
		// created with.
		Hosts.sql("redmine", "UPDATE issues SET status_id = 13 WHERE id = ?", issueOf(suporte));
		Hosts.sql("redmine", "UPDATE issues SET status_id = 7 WHERE id = ?", issueOf(cancelado));
		Hosts.sql("redmine", "UPDATE issues SET status_id = 5 WHERE id = ?", issueOf(fechado));
		Hosts.sql("redmine", "UPDATE custom_values SET value = (SELECT id FROM versions WHERE name = '2.5.10')"
				+ " WHERE customized_id = ? AND custom_field_id = 34", issueOf(fechado));
		// A fresh counter number, used as an issue id that Redmine is expected not to have, so its
		// job fails.
		int inexistente = Hosts.nextNumber();
		for (int issue : new int[] { issueOf(suporte), issueOf(cancelado), issueOf(fechado), issueOf(novo), inexistente }) {
			get("/integracao/redmine/" + issue);
		}

		// The error entry keeps the failure message, which for a missing issue carries the HTTP
		// 404.
		assertTrue(awaitLog(inexistente, "Erro")[1].contains("404"));
		awaitLog(issueOf(suporte), "OK");
		// Status 13 moves the UTL ticket to department 201 with status 25 and type 1, and adds a
		// private post (isprivate 1) from staff 42.
		assertEquals("25 201 1", ticketRow(suporte));
		assertEquals("Atendimento " + suporte + "|1|42|Documentação " + suporte, post(suporte));
		awaitLog(issueOf(cancelado), "OK");
		// Status 7 moves a CSW ticket to department 200 with status 26.
		assertEquals("26 200 1", ticketRow(cancelado));
		assertEquals("Atendimento " + cancelado + "|1|42|Documentação " + cancelado, post(cancelado));
		awaitLog(issueOf(fechado), "OK");
		// Status 5 closes the ticket as status 9 in department 100, with a public post (isprivate
		// 0) that names the version from field 34.
		assertEquals("9 100 35", ticketRow(fechado));
		assertEquals("Atendimento " + fechado + " encerrado.|0|42|O atendimento " + fechado + " foi fechado e estará disponível"
				+ " nas seguintes versões: 2.5.10 (CSW) com previsão máxima de liberação até a próxima terça-feira. Caso tenha"
				+ " urgência na liberação deste release, favor entrar em contato com a sua área de TI para solicitar um"
				+ " adiantamento desta atualização. Segue a documentação do atendimento: Documentação " + fechado, post(fechado));
		// Any other status changes nothing, and its entry, queued before the failing one, is removed.
		assertEquals(0, Hosts.logs("/log/numero/" + issueOf(novo)).size());
		// The unhandled status leaves the ticket as the first integration left it.
		assertEquals("23 100 35", ticketRow(novo));
	}

	@Test
	public void mesmaIntegracaoDevolveUmaTarefaDepoisDaOutra() throws Exception {
		int[] tickets = { Hosts.ticket("Utilitários (UTL)", 2), Hosts.ticket("Utilitários (UTL)", 2) };
		for (int ticket : tickets) {
			assertTrue(get("/integracao/kayako/" + ticket).contains("<status>OK</status>"));
			Hosts.sql("redmine", "UPDATE issues SET status_id = 13 WHERE id = ?", issueOf(ticket));
		}
		// The Kayako stand-in reads its database from the settings that WildFly gets.
		try (InputStream settings = new FileInputStream("hosts/wildfly.properties")) {
			// Loads kayako.db.url, user and password into this JVM, so the KayakoManager built
			// in-process reaches the same database.
			System.getProperties().load(settings);
		}
		// The arguments repeat the values in Hosts.CONFIG.
		IntegracaoKayakoRedmine integracao = new IntegracaoKayakoRedmine("http://localhost/kayako", "api", "secret",
				"localhost", "kayako", "kayako", "kayako", Hosts.REDMINE, Hosts.REDMINE_KEY, "localhost", "redmine", "redmine",
				"redmine", "localhost", "GERCON", "cache", "cache");
		for (int ticket : tickets) {
			// Both calls on one instance must succeed, and each must move its ticket to "25 201
			// 1".
			assertTrue(integracao.updateKayako(issueOf(ticket)));
			assertEquals("25 201 1", ticketRow(ticket));
		}
	}
}
