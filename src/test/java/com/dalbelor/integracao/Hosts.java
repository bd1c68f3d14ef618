/*
 * Shared helpers for the HTTP tests. A test configures the service with configure, seeds Kayako
 * and Gercon rows with ticket and calls the service with get. It reads the results back over JDBC
 * with value, issueOf and customValue, or over HTTP with logs and awaitLog. Ticket and job numbers
 * all come from one counter, so repeated runs on the same databases use new ids.
 */
package com.dalbelor.integracao;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: HTTP calls to the service that hosts/start.sh deployed, and JDBC to the databases it
 * created (the Kayako and Gercon stand-ins, Redmine).
 */
public final class Hosts {

	public static final String SERVICE = "http://localhost:8080/integracao";
	public static final String REDMINE = "http://127.0.0.1:3000";
	/**
	 * The environment variable REDMINE_API_KEY overrides the default key. The key is sent to
	 * Redmine directly and, through CONFIG, stored in the service.
	 */
	public static final String REDMINE_KEY = System.getenv().getOrDefault("REDMINE_API_KEY",
			"0123456789abcdef0123456789abcdef01234567");
	/**
	 * A JSON object left without its closing brace, so configure can append id and version or just
	 * close it, and ServiceTest can split it on commas into fields.
	 */
	public static final String CONFIG = "{\"serverKayako\":\"http://localhost/kayako\",\"apiKeyKayako\":\"api\","
			+ "\"secretKeyKayako\":\"secret\",\"serverDatabaseKayako\":\"localhost\",\"schemaDatabaseKayako\":\"kayako\","
			+ "\"userDatabaseKayako\":\"kayako\",\"passwordDatabaseKayako\":\"kayako\",\"serverRedmine\":\"" + REDMINE
			+ "\",\"acessKeyRedmine\":\"" + REDMINE_KEY + "\",\"serverDatabaseRedmine\":\"localhost\","
			+ "\"schemaDatabaseRedmine\":\"redmine\",\"userDatabaseRedmine\":\"redmine\",\"passwordDatabaseRedmine\":\"redmine\","
			+ "\"serverDatabaseGercon\":\"localhost\",\"namespaceDatabaseGercon\":\"GERCON\",\"userDatabaseGercon\":\"cache\","
			+ "\"passwordDatabaseGercon\":\"cache\"";
	/**
	 * Matches an entry in the /log JSON only when its keys come in the order id, mensagem, numero,
	 * situacao. mensagem is optional and may hold escaped characters; an entry without it yields a
	 * null group 2.
	 */
	private static final Pattern LOG = Pattern.compile(
			"\"id\":(\\d+),(?:\"mensagem\":\"((?:[^\"\\\\]|\\\\.)*)\",)?\"numero\":(\\d+),\"situacao\":\"(\\w+)\"");
	// Ticket numbers of this run, apart from those of earlier runs on the same databases.
	private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 10_000_000) * 20);

	private Hosts() {
	}

	/**
	 * Thread-safe. The start is the current epoch second modulo 10,000,000, times 20. For example,
	 * second 1,700,000,123 gives 123 * 20 = 2460, so the first number is 2461. The largest
	 * possible start, 199,999,980, still fits an int.
	 */
	public static int nextNumber() {
		return NEXT.incrementAndGet();
	}

	public static String http(String method, String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// The Redmine key is sent with every request, including those to the service.
		connection.setRequestProperty("X-Redmine-API-Key", REDMINE_KEY);
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Fails the test on any status of 300 or more, before getInputStream would throw on an
		// error status.
		if (connection.getResponseCode() >= 300) {
			fail(method + " " + url + " answered " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toString(StandardCharsets.UTF_8);
		}
	}

	public static String get(String path) throws IOException {
		return http("GET", SERVICE + path, null);
	}

	/** Stores the configuration that points every server at this machine, over the one stored. */
	public static void configure() throws IOException {
		// The greedy .* makes group 2 the last version in the body. If a configuration is already
		// stored, its id and version are sent back so the POST updates that row; otherwise a bare
		// object is posted.
		Matcher stored = Pattern.compile("\"id\":(\\d+).*\"version\":(\\d+)").matcher(get("/config"));
		http("POST", SERVICE + "/config", CONFIG + (stored.find()
				? ",\"id\":" + stored.group(1) + ",\"version\":" + stored.group(2) + "}" : "}"));
	}

	/** The log entries of a /log listing, each as {id, mensagem, numero, situacao}. */
	public static List<String[]> logs(String path) throws IOException {
		List<String[]> logs = new ArrayList<>();
		Matcher matcher = LOG.matcher(get(path));
		while (matcher.find()) {
			logs.add(new String[] { matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4) });
		}
		return logs;
	}

	/** Waits for the number's entry in situacao, as the scheduled job leaves it, and returns it. */
	public static String[] awaitLog(long numero, String situacao) throws Exception {
		// Sixty polls 500 ms apart, so about 30 seconds plus request time before giving up.
		for (int i = 0; i < 60; i++) {
			for (String[] log : logs("/log/numero/" + numero)) {
				if (log[3].equals(situacao)) {
					return log;
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no " + situacao + " entry for " + numero);
	}

	public static Connection db(String database) throws SQLException {
		// User and password are both the database name, except for GERCON, whose user and password
		// are cache.
		String user = database.equals("GERCON") ? "cache" : database;
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + database, user, user);
	}

	public static void sql(String database, String sql, Object... params) throws SQLException {
		try (Connection connection = db(database); PreparedStatement statement = prepare(connection, sql, params)) {
			statement.executeUpdate();
		}
	}

	/** The first column of the first row, or null. */
	public static String value(String database, String sql, Object... params) throws SQLException {
		try (Connection connection = db(database); PreparedStatement statement = prepare(connection, sql, params);
				ResultSet rs = statement.executeQuery()) {
			// Only the first row's first column is returned; later rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		// JDBC parameters are 1-based, hence i + 1.
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	/**
	 * A new Kayako ticket of the maintenance department, in progress, of type defeito, with one
	 * post, one "ticket" note, one attachment and the Sistema field; its client's row in Gercon.
	 */
	public static int ticket(String sistema, int priorityId) throws SQLException {
		// INSERT IGNORE here and REPLACE below make the lookup rows idempotent, so every call can
		// reseed them.
		sql("kayako", "INSERT IGNORE INTO swdepartments VALUES (100, 'Manutenção'), (200, 'Suporte Contábil (CSW)'),"
				+ " (201, 'Suporte Utilitários (UTL)')");
		sql("kayako", "INSERT IGNORE INTO swstaff VALUES (7, 'suporte@dalbelor.local')");
		sql("kayako", "INSERT IGNORE INTO swticketpriorities VALUES (1, '1-Operação Parada'),"
				+ " (2, '2-Alto impacto c/ contorno'), (3, '3-Baixo Impacto')");
		sql("kayako", "INSERT IGNORE INTO swcustomfields VALUES (59, 1, 'Rotina'), (64, 1, 'Sistema'),"
				+ " (87, 2, 'Prioridade'), (88, 2, 'Previsão'), (78, 2, 'Issue')");
		sql("GERCON", "REPLACE INTO CCliente VALUES ('AB', '2.5.10.3', '1.4.2')");
		int id = nextNumber();
		// The new ticket starts with department 100, status 5 and type 35, the values the tests
		// compare after integration.
		sql("kayako", "INSERT INTO swtickets VALUES (?, 100, 5, 35, ?, ?, UNIX_TIMESTAMP(), 'ABC Indústria', 7)", id,
				priorityId, "Erro no ticket " + id);
		sql("kayako", "INSERT INTO swticketposts (ticketid, subject, contents, staffid) VALUES (?, 'Erro', 'Ao gravar dá erro.', 7)", id);
		sql("kayako", "INSERT INTO swticketnotes (ticketid, notetype, contents) VALUES (?, 'ticket', 'Nota interna')", id);
		// The contents are 16 bytes (two lines of 7 characters, each with a newline), which is the
		// filesize the tests expect in Redmine.
		sql("kayako", "INSERT INTO swattachments (ticketid, filename, filetype, contents) VALUES (?, ?, 'text/plain', ?)",
				id, "log" + id + ".txt", "linha 1\nlinha 2\n".getBytes(StandardCharsets.UTF_8));
		// Field 64 is Sistema, 59 Rotina, 87 Prioridade and 88 Previsão. The date 31/12/2030 is
		// what the tests expect to see as due date 2030-12-31.
		sql("kayako", "INSERT INTO swcustomfieldvalues (typeid, customfieldid, fieldvalue) VALUES (?, 64, ?), (?, 59, 'CT001'),"
				+ " (?, 87, 'Urgente'), (?, 88, '31/12/2030')", id, sistema, id, id, id);
		return id;
	}

	public static int issueOf(int ticket) throws SQLException {
		// Field 78 holds the Redmine issue id written back by integration; 0 means no issue yet.
		String issue = value("kayako", "SELECT fieldvalue FROM swcustomfieldvalues WHERE typeid = ? AND customfieldid = 78", ticket);
		return issue == null ? 0 : Integer.parseInt(issue);
	}

	public static String customValue(int issue, int field) throws SQLException {
		// ORDER BY id makes value return the oldest row when a field has several.
		return value("redmine", "SELECT value FROM custom_values WHERE customized_type = 'Issue' AND customized_id = ?"
				+ " AND custom_field_id = ? ORDER BY id", issue, field);
	}
}
