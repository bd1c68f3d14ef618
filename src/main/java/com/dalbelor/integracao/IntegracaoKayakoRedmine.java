/*
 * Synchronizes Kayako support tickets with Redmine defect issues in both directions, sharing
 * lazily built API clients and JDBC connections across all methods. updateRedmine takes a ticket
 * with a fixed department, status and type. It either creates an issue for it or refreshes the
 * linked one, and the link is stored as an issue id in a Kayako database row. A new issue gets its
 * project from the ticket's system code via the Redmine database, its affected version via a
 * Gercon client table, and mapped severity, priority, attachments and a watcher. updateKayako
 * reads the ticket number from an issue field, posts a note and changes the ticket status by issue
 * status. sortedIssues ranks defect issues with calculateSortedNUmber and writes each rank into
 * the Redmine database.
 */
package com.dalbelor.integracao;

import com.dalbelor.kayako.bean.Department;
import com.dalbelor.kayako.bean.ListTicketCustomFields;
import com.dalbelor.kayako.bean.ListTicketGroupsCustomField;
import com.dalbelor.kayako.bean.Staff;
import com.dalbelor.kayako.bean.Ticket;
import com.dalbelor.kayako.bean.TicketAttachment;
import com.dalbelor.kayako.bean.TicketCustomField;
import com.dalbelor.kayako.bean.TicketNote;
import com.dalbelor.kayako.bean.TicketPost;
import com.dalbelor.kayako.bean.TicketPriority;
import com.dalbelor.kayako.utils.KayakoManager;
import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.bean.Attachment;
import com.taskadapter.redmineapi.bean.CustomField;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.Project;
import com.taskadapter.redmineapi.bean.Tracker;
import com.taskadapter.redmineapi.bean.User;
import com.taskadapter.redmineapi.bean.Version;
import com.taskadapter.redmineapi.bean.Watcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.beanutils.BeanPropertyValueEqualsPredicate;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the settings for both systems and the three databases, plus the fixed ids and titles that
 * map Kayako values onto Redmine ones; an instance keeps its clients and connections between calls
 * until closeConectionsJDBC clears the connections.
 */
public class IntegracaoKayakoRedmine {

	/* Kayako Constants */

	private static Date DATE_INITIAL_INTEGRATION;

	/**
	 * Kayako custom field whose row in swcustomfieldvalues holds the linked Redmine issue id; read
	 * by getIssueIdOfTicket and written by updateIssueIdInKayako straight in the database.
	 */
	private static final int KAY_CUSTOM_FIELD_ISSUE_ID = 78;

	/**
	 * Read through the Kayako API and copied into the Redmine Programa field, empty when absent.
	 */
	private static final int KAY_CUSTOM_FIELD_ROTINA_ID = 59;

	/**
	 * Its text is expected to carry a system code in parentheses, which getProjectKeyIssue cuts
	 * out to find the Redmine project.
	 */
	private static final int KAY_CUSTOM_FIELD_SISTEMA_ID = 64;

	/**
	 * Its text is mapped by getCustomPriorityOfTicket to one of the RED_PRIORITY ids, with normal
	 * as fallback.
	 */
	private static final int KAY_CUSTOM_FIELD_PRIORITY_ID = 87;

	/**
	 * Parsed with the pattern dd/MM/yyyy into the issue due date.
	 */
	private static final int KAY_CUSTOM_FIELD_DATA_PREVISAO_ID = 88;

	private static final String KAY_CUSTOM_FIELD_PRIORITY_URGENTE = "Urgente";

	private static final String KAY_CUSTOM_FIELD_PRIORITY_NORMAL = "Normal";

	private static final String KAY_CUSTOM_FIELD_PRIORITY_BAIXA = "Baixa";

	/**
	 * Kayako priority titles compared exactly by converterSeverityKayakoRedmine; the Redmine
	 * severity texts are worded differently, so the two sets cannot be swapped.
	 */
	private static final String KAY_PRIORITY_TITLE_BAIXO_IMPACTO = "3-Baixo Impacto";

	private static final String KAY_PRIORITY_TITLE_OPERACAO_PARADA = "1-Operação Parada";

	private static final String KAY_PRIORITY_TITLE_ALTO_IMPACTO = "2-Alto impacto c/ contorno";

	/**
	 * Statuses set by updateKayako depending on the Redmine issue status;
	 * KAY_STATUS_DEFEITO_CADASTRADO is set by updateRedmine.
	 */
	private static final int KAY_STATUS_COMPLEMENTAR_INFORMACOES = 25;

	private static final int KAY_STATUS_DEFEITO_CADASTRADO = 23;

	/**
	 * updateRedmine acts only on tickets in this status, and moves them out of it when done.
	 */
	private static final int KAY_STATUS_EM_ANDAMENTO = 5;

	private static final int KAY_STATUS_BAIXADO = 9;

	private static final int KAY_STATUS_REAVALIACAO_SUPORTE = 26;

	/**
	 * Ticket type required by updateRedmine; updateKayako retypes returned tickets to
	 * KAY_TYPE_ERRO.
	 */
	private static final int KAY_TYPE_DEFEITO = 35;

	private static final int KAY_TYPE_ERRO = 1;

	/**
	 * Staff id set as the author of every post created by createTicketPostClosed and
	 * createTicketPostReturn.
	 */
	private static final int KAY_STAFF_ID_DALBELOR = 42;

	/**
	 * Only tickets in this department are pushed to Redmine.
	 */
	private static final int KAY_DEPARTMENT_ID_MANUTENCAO = 100;

	/* Redmine Constants */

	private static final int RED_CUSTOM_FIELD_CICLO_ID = 1;

	/**
	 * Each CustomField carries both id and name: ids go out when issues are created or updated,
	 * while names are what Issue.getCustomField lookups use here.
	 */
	private static final String RED_CUSTOM_FIELD_CICLO_NAME = "Ciclo";

	private static final String RED_CUSTOM_FIELD_DOCUMENTACAO_NAME = "Documentação";

	private static final int RED_CUSTOM_FIELD_PROGRAMA_ID = 13;

	private static final String RED_CUSTOM_FIELD_PROGRAMA_NAME = "Programa";

	private static final int RED_CUSTOM_FIELD_SEVERIDADE_ID = 16;

	private static final String RED_CUSTOM_FIELD_SEVERIDADE_NAME = "Severidade";

	/**
	 * Written directly into the Redmine database by sortedIssues, not through the API.
	 */
	private static final int RED_CUSTOM_FIELD_ORDEM_ID = 48;

	private static final String RED_CUSTOM_FIELD_ORDEM_NAME = "Ordem";

	/**
	 * Redmine severity values; besides the mapping from Kayako, they pick the weight band in
	 * calculateSortedNUmber.
	 */
	private static final String RED_CUSTOM_FIELD_SEVERIDADE_VALUE_OPERACAO_PARADA = "1-Operação Parada";

	private static final String RED_CUSTOM_FIELD_SEVERIDADE_VALUE_ALTO_IMPACTO = "2-Alto impacto com contorno";

	private static final String RED_CUSTOM_FIELD_SEVERIDADE_VALUE_BAIXO_IMPACTO = "3-Baixo impacto";

	/**
	 * Project field holding one system code or several joined by '/'; read by getProjectKeyIssue
	 * and getDepartmentIdTicket.
	 */
	private static final int RED_CUSTOM_FIELD_SISTEMAS_ID = 35;

	/**
	 * Issue field holding the Kayako ticket number; getTicketIdOfIssue reads it by
	 * RED_CUSTOM_FIELD_TICKET_NAME.
	 */
	private static final int RED_CUSTOM_FIELD_TICKET_ID = 36;

	/**
	 * Matched by id in getVersaoCorrigidaContentsOfIssue; each of its values is treated as a
	 * Redmine version id.
	 */
	private static final int RED_CUSTOM_FIELD_VERSAO_CORRIGIDA_ID = 34;

	private static final String RED_CUSTOM_FIELD_TICKET_NAME = "Nr. Portal";

	/**
	 * Filled with the id from getVersionIdRedmine, which is 0 when no version name matched.
	 */
	private static final int RED_CUSTOM_FIELD_VERSAO_AFETADA_ID = 46;

	private static final String RED_CUSTOM_FIELD_VERSAO_AFETADA_NAME = "Versão Afetada";

	private static final int RED_CUSTOM_FIELD_CLIENTE_ID = 42;

	private static final String RED_CUSTOM_FIELD_CLIENTE_NAME = "Cliente";

	/**
	 * Read in getCompleteDocumentationOfIssue; Com Snapshot and Corrigido pick their own closing
	 * text, any other value falls to the fixed-versions text.
	 */
	private static final String RED_CUSTOM_FIELD_DISTRIBUICAO_NAME = "Distribuição";

	private static final String RED_CUSTOM_FIELD_DISTRIBUICAO_VALUE_SEM_SNAPSHOT = "Sem Snapshot";

	private static final String RED_CUSTOM_FIELD_DISTRIBUICAO_VALUE_COM_SNAPSHOT = "Com Snapshot";

	private static final String RED_CUSTOM_FIELD_DISTRIBUICAO_VALUE_CORRIGIDO = "Corrigido";

	/**
	 * The components project is recognized by this id in updateRedmine and
	 * getVersaoCorrigidaContentsOfIssue, and by its key in getVersionDescriptionClientGercon.
	 */
	private static final int RED_PROJECT_ID_CSW_COMPONENTES = 134;

	private static final String RED_PROJECT_KEY_CSW_COMPONENTES = "proj-des-csw-util";

	/**
	 * Project filter for the issue query in sortedIssues.
	 */
	private static final String RED_PROJECT_KEY_CSW = "proj-csw";

	/**
	 * Statuses compared in updateKayako; RED_STATUS_NOVO is set on new issues and
	 * RED_STATUS_EM_ANDAMENTO on assigned issues in updateRedmine.
	 */
	private static final int RED_STATUS_CANCELADO = 7;

	private static final int RED_STATUS_EM_ANDAMENTO = 9;

	private static final int RED_STATUS_FECHADO = 5;

	private static final int RED_STATUS_NOVO = 1;

	private static final int RED_STATUS_SUPORTE = 13;

	private static final String RED_TRACKER_NAME_DEFEITO = "Defeito";

	/**
	 * Kept as a string because sortedIssues passes it as a query parameter.
	 */
	private static final String RED_TRACKER_ID_DEFEITO = "1";

	/**
	 * Redmine priority ids; besides mapping the Kayako priority field, they choose the weight
	 * inside a severity band in calculateSortedNUmber.
	 */
	private static final Integer RED_PRIORITY_URGENTE = 6;

	private static final Integer RED_PRIORITY_NORMAL = 4;

	private static final Integer RED_PRIORITY_BAIXA = 43;

	/**
	 * Placeholder target versions set on every refresh in updateRedmine, chosen by whether the
	 * issue sits in the components project.
	 */
	private static final int RED_VERSION_ID_INDEFINIDA = 227;

	private static final int RED_VERSION_ID_INDEFINIDA_COMPONENTES = 299;

	// Objecto para acesso da API do Kayako

	private KayakoManager kayakoManager = null;

	// Objecto para acesso da API do Redmine

	private RedmineManager redmineManager = null;

	// Objecto de conexão do MySQL

	private Connection dbConnectionRedmine = null;

	// Objecto de conexão do MySQL

	private Connection dbConnectionKayako = null;

	// Objecto de conexão do Cache

	private Connection dbConnectionGercon = null;

	/**
	 * Settings copied in by the constructor; the lazy getters read them only when a client or
	 * connection is first built, so a later setter call takes effect only once the cached object
	 * is replaced or closed.
	 */
	private String serverKayako;

	private String apiKeyKayako;

	private String secretKeyKayako;

	private String serverDatabaseKayako;

	private String schemaDatabaseKayako;

	private String userDatabaseKayako;

	private String passwordDatabaseKayako;

	private String serverRedmine;

	private String acessKeyRedmine;

	private String serverDatabaseRedmine;

	private String schemaDatabaseRedmine;

	private String userDatabaseRedmine;

	private String passwordDatabaseRedmine;

	/**
	 * Settings for the Gercon database, opened through the Caché JDBC driver rather than MySQL.
	 */
	private String serverDatabaseGercon;

	private String namespaceDatabaseGercon;

	private String userDatabaseGercon;

	private String passwordDatabaseGercon;

	public String getServerKayako() {
		return serverKayako;
	}

	public void setServerKayako(String serverKayako) {
		this.serverKayako = serverKayako;
	}

	public String getApiKeyKayako() {
		return apiKeyKayako;
	}

	public void setApiKeyKayako(String apiKeyKayako) {
		this.apiKeyKayako = apiKeyKayako;
	}

	public String getSecretKeyKayako() {
		return secretKeyKayako;
	}

	public void setSecretKeyKayako(String secretKeyKayako) {
		this.secretKeyKayako = secretKeyKayako;
	}

	public String getServerDatabaseKayako() {
		return serverDatabaseKayako;
	}

	public void setServerDatabaseKayako(String serverDatabaseKayako) {
		this.serverDatabaseKayako = serverDatabaseKayako;
	}

	public String getSchemaDatabaseKayako() {
		return schemaDatabaseKayako;
	}

	public void setSchemaDatabaseKayako(String schemaDatabaseKayako) {
		this.schemaDatabaseKayako = schemaDatabaseKayako;
	}

	public String getUserDatabaseKayako() {
		return userDatabaseKayako;
	}

	public void setUserDatabaseKayako(String userDatabaseKayako) {
		this.userDatabaseKayako = userDatabaseKayako;
	}

	public String getPasswordDatabaseKayako() {
		return passwordDatabaseKayako;
	}

	public void setPasswordDatabaseKayako(String passwordDatabaseKayako) {
		this.passwordDatabaseKayako = passwordDatabaseKayako;
	}

	public String getServerRedmine() {
		return serverRedmine;
	}

	public void setServerRedmine(String serverRedmine) {
		this.serverRedmine = serverRedmine;
	}

	public String getAcessKeyRedmine() {
		return acessKeyRedmine;
	}

	public void setAcessKeyRedmine(String acessKeyRedmine) {
		this.acessKeyRedmine = acessKeyRedmine;
	}

	public String getServerDatabaseRedmine() {
		return serverDatabaseRedmine;
	}

	public void setServerDatabaseRedmine(String serverDatabaseRedmine) {
		this.serverDatabaseRedmine = serverDatabaseRedmine;
	}

	public String getSchemaDatabaseRedmine() {
		return schemaDatabaseRedmine;
	}

	public void setSchemaDatabaseRedmine(String schemaDatabaseRedmine) {
		this.schemaDatabaseRedmine = schemaDatabaseRedmine;
	}

	public String getUserDatabaseRedmine() {
		return userDatabaseRedmine;
	}

	public void setUserDatabaseRedmine(String userDatabaseRedmine) {
		this.userDatabaseRedmine = userDatabaseRedmine;
	}

	public String getPasswordDatabaseRedmine() {
		return passwordDatabaseRedmine;
	}

	public void setPasswordDatabaseRedmine(String passwordDatabaseRedmine) {
		this.passwordDatabaseRedmine = passwordDatabaseRedmine;
	}

	public String getServerDatabaseGercon() {
		return serverDatabaseGercon;
	}

	public void setServerDatabaseGercon(String serverDatabaseGercon) {
		this.serverDatabaseGercon = serverDatabaseGercon;
	}

	public String getNamespaceDatabaseGercon() {
		return namespaceDatabaseGercon;
	}

	public void setNamespaceDatabaseGercon(String namespaceDatabaseGercon) {
		this.namespaceDatabaseGercon = namespaceDatabaseGercon;
	}

	public String getUserDatabaseGercon() {
		return userDatabaseGercon;
	}

	public void setUserDatabaseGercon(String userDatabaseGercon) {
		this.userDatabaseGercon = userDatabaseGercon;
	}

	public String getPasswordDatabaseGercon() {
		return passwordDatabaseGercon;
	}

	public void setPasswordDatabaseGercon(String passwordDatabaseGercon) {
		this.passwordDatabaseGercon = passwordDatabaseGercon;
	}

	/**
	 * Builds the Kayako client on first use from the current server and key fields and returns the
	 * same instance afterwards; setKayakoManager can replace it.
	 */
	public KayakoManager getKayakoManager() {
		if (kayakoManager == null) {
			kayakoManager = new KayakoManager(serverKayako, apiKeyKayako,
					secretKeyKayako);
		}
		return kayakoManager;
	}

	public void setKayakoManager(KayakoManager kayakoManager) {
		this.kayakoManager = kayakoManager;
	}

	/**
	 * Same lazy pattern as getKayakoManager; closeConectionsJDBC does not reset this client, so it
	 * lives as long as the instance.
	 */
	public RedmineManager getRedmineManager() {
		if (redmineManager == null) {
			redmineManager = new RedmineManager(serverRedmine, acessKeyRedmine);
		}
		return redmineManager;
	}

	public void setRedmineManager(RedmineManager redmineManager) {
		this.redmineManager = redmineManager;
	}

	/**
	 * A connection given here is closed and dropped by the next closeConectionsJDBC, like one
	 * opened lazily.
	 */
	public void setDbConnectionRedmine(Connection dbConnectionRedmine) {
		this.dbConnectionRedmine = dbConnectionRedmine;
	}

	public Connection getDbConnectionRedmine() throws ClassNotFoundException,
			SQLException {
		// Opened lazily on first request and then reused until closeConectionsJDBC closes it.
		if (dbConnectionRedmine == null) {
			dbConnectionRedmine = getConnectionMySQL(serverDatabaseRedmine,
					schemaDatabaseRedmine, userDatabaseRedmine,
					passwordDatabaseRedmine);
		}
		return dbConnectionRedmine;
	}

	public Connection getDbConnectionKayako() throws ClassNotFoundException,
			SQLException {
		if (dbConnectionKayako == null) {
			dbConnectionKayako = getConnectionMySQL(serverDatabaseKayako,
					schemaDatabaseKayako, userDatabaseKayako,
					passwordDatabaseKayako);
		}
		return dbConnectionKayako;
	}

	public void setDbConnectionKayako(Connection dbConnectionKayako) {
		this.dbConnectionKayako = dbConnectionKayako;
	}

	/**
	 * Opens through getConnectionCache with the Gercon namespace, unlike the two MySQL
	 * connections.
	 */
	public Connection getDbConnectionGercon() throws ClassNotFoundException,
			SQLException {
		if (dbConnectionGercon == null) {
			dbConnectionGercon = getConnectionCache(serverDatabaseGercon,
					namespaceDatabaseGercon, userDatabaseGercon,
					passwordDatabaseGercon);
		}
		return dbConnectionGercon;
	}

	public void setDbConnectionGercon(Connection dbConnectionGercon) {
		this.dbConnectionGercon = dbConnectionGercon;
	}

	/**
	 * Constructor default
	 */
	public IntegracaoKayakoRedmine(String serverKayako, String apiKeyKayako,
			String secretKeyKayako, String serverDatabaseKayako,
			String schemaDatabaseKayako, String userDatabaseKayako,
			String passwordDatabaseKayako, String serverRedmine,
			String acessKeyRedmine, String serverDatabaseRedmine,
			String schemaDatabaseRedmine, String userDatabaseRedmine,
			String passwordDatabaseRedmine, String serverDatabaseGercon,
			String namespaceDatabaseGercon, String userDatabaseGercon,
			String passwordDatabaseGercon) {

		// Only stores the settings; no client or connection is opened here, so wrong values
		// surface at first use.
		this.serverKayako = serverKayako;

		this.apiKeyKayako = apiKeyKayako;

		this.secretKeyKayako = secretKeyKayako;

		this.serverDatabaseKayako = serverDatabaseKayako;

		this.schemaDatabaseKayako = schemaDatabaseKayako;

		this.userDatabaseKayako = userDatabaseKayako;

		this.passwordDatabaseKayako = passwordDatabaseKayako;

		this.serverRedmine = serverRedmine;

		this.acessKeyRedmine = acessKeyRedmine;

		this.serverDatabaseRedmine = serverDatabaseRedmine;

		this.schemaDatabaseRedmine = schemaDatabaseRedmine;

		this.userDatabaseRedmine = userDatabaseRedmine;

		this.passwordDatabaseRedmine = passwordDatabaseRedmine;

		this.serverDatabaseGercon = serverDatabaseGercon;

		this.namespaceDatabaseGercon = namespaceDatabaseGercon;

		this.userDatabaseGercon = userDatabaseGercon;

		this.passwordDatabaseGercon = passwordDatabaseGercon;

		// Configura a data de inicio da integração de abertura de defeitos

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

		// DATE_INITIAL_INTEGRATION is static, so each construction overwrites the value seen by
		// every instance.
		try {
			DATE_INITIAL_INTEGRATION = simpleDateFormat.parse("27/05/2013");

		} catch (ParseException e) {
			// The pattern and the fixed literal agree, so this branch is not expected to run.
			DATE_INITIAL_INTEGRATION = null;
		}
	}

	/**
	 * Abre uma conexão com um banco de dados MySQL
	 * 
	 * @param server
	 *            Endereço do servidor do banco de dados
	 * 
	 * @param schema
	 *            Esquema do banco de dados
	 * 
	 * @param username
	 *            Usuário do banco de dados
	 * 
	 * @param password
	 *            Password do usuário
	 * 
	 * @return Objeto de conexão e aberto com o MySQL
	 * 
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Connection getConnectionMySQL(String server, String schema,
			String username, String password) throws ClassNotFoundException,
			SQLException {
		// Port 3306 is fixed and the URL asks for ISO-8859-1 instead of Unicode, so text read
		// through this connection is decoded in that charset.
		String urlDb = "jdbc:mysql://" + server + ":3306/" + schema
				+ "?useUnicode=false&characterEncoding=ISO-8859-1";
		// Loading the driver class registers it with DriverManager; ClassNotFoundException
		// propagates when the driver is not on the classpath.
		Class.forName("com.mysql.jdbc.Driver");
		// Every call opens a new connection; the lazy getters cache it in a field so one
		// connection serves a whole update.
		return DriverManager.getConnection(urlDb, username, password);
	}

	/**
	 * Abre uma conexão com o banco de dados do Gercon (Cache)
	 * 
	 * @param server
	 *            Endereço do servidor do banco de dados
	 * 
	 * @param namespace
	 *            Namespace do banco de dados
	 * 
	 * @param username
	 *            Usuário do banco de dados
	 * 
	 * @param password
	 *            Password do usuário
	 * 
	 * @return Objeto de conexão e aberto com o CacheDB
	 * 
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Connection getConnectionCache(String server, String namespace,
			String username, String password) throws ClassNotFoundException,
			SQLException {
		// Port 1972 is fixed, and the namespace takes the place a schema has in the MySQL URL.
		String urlDb = "jdbc:Cache://" + server + ":1972/" + namespace;
		Class.forName("com.intersys.jdbc.CacheDriver");
		return DriverManager.getConnection(urlDb, username, password);
	}

	/**
	 * Fecha objetos de conexão JDBC
	 * 
	 * @throws SQLException
	 */
	public void closeConectionsJDBC() throws SQLException {
		// The fields are cleared, so a later call on this instance opens new connections.
		if (dbConnectionGercon != null) {
			// If one close throws, the connections after it stay open and their fields keep the
			// old references.
			dbConnectionGercon.close();
			dbConnectionGercon = null;
		}
		if (dbConnectionKayako != null) {
			dbConnectionKayako.close();
			dbConnectionKayako = null;
		}
		if (dbConnectionRedmine != null) {
			dbConnectionRedmine.close();
			dbConnectionRedmine = null;
		}
	}

	/**
	 * 
	 * @param ticketId
	 *            ID do chamado aberto pelo cliente no Kayako
	 * 
	 * @return Verdadeiro, no caso da atualização ter sido realizado com sucesso
	 * 
	 * @throws Exception
	 */
	public Boolean updateRedmine(int ticketId) throws Exception {
		// The ticket is loaded through the Kayako API; its department, status and type alone
		// decide whether anything happens.
		Ticket ticket = this.getKayakoManager().getTicketById(ticketId);
		// All three values must match; any other ticket leaves both systems unchanged and returns
		// false after closing the connections.
		if (ticket.getDepartmentId() == KAY_DEPARTMENT_ID_MANUTENCAO
				&& ticket.getStatusId() == KAY_STATUS_EM_ANDAMENTO
				&& ticket.getTypeId() == KAY_TYPE_DEFEITO) {

			// 0 means no linked issue yet, because the Kayako row is missing or its value is
			// empty.
			int issueId = getIssueIdOfTicket(ticket.getId());
			if (issueId == 0) {
				// Creation path: the issue is created first so its id exists before the ticket
				// status changes and the link is stored; if creation throws, the ticket is left as
				// it was.
				Issue issue = createIssueToTicket(ticket);
				ticket.setStatusId(KAY_STATUS_DEFEITO_CADASTRADO);
				this.getKayakoManager().update(ticket);
				// Stored straight in the Kayako database, so a later call finds the link through
				// getIssueIdOfTicket and refreshes instead of creating a second issue.
				updateIssueIdInKayako(ticket, issue.getId());
				// The watcher is the Redmine user whose mail equals the ticket owner's staff
				// email; with no such user this throws after the issue and the link already exist.
				this.insertWatcherIssue(issue, ticket);
			} else {
				// Refresh path: the linked issue is reloaded from Redmine and its version,
				// priority, severity and maybe status are overwritten from the ticket.
				Issue issue = this.getRedmineManager().getIssueById(issueId);

				Version version;
				// The project id is an Integer, so equals boxes the int constant and compares
				// values; issues in the components project get the components placeholder version.
				if (issue.getProject().getId()
						.equals(RED_PROJECT_ID_CSW_COMPONENTES)) {
					version = this.getRedmineManager().getVersionById(
							RED_VERSION_ID_INDEFINIDA_COMPONENTES);
				} else {
					version = this.getRedmineManager().getVersionById(
							RED_VERSION_ID_INDEFINIDA);
				}

				// Recolocando issue no status de Em Andamento caso desenvolvedor tenha sido atribuído.
				
				if (issue.getAssignee() != null) {
					issue.setStatusId(RED_STATUS_EM_ANDAMENTO);
				}
				
				// Atualiza preenchimento do campo de versão
				
				issue.setTargetVersion(version);
			
				// Atualiza prioridade
				
				issue.setPriorityId(getCustomPriorityOfTicket(ticket.getId()));
				
				// Atualiza prioridade personalizada (Severidade)
				
				List<CustomField> customFields = issue.getCustomFields();

				// Records the list position of the field named Severidade; if several match, the
				// last index wins.
				int idCustomFieldSeveridade = -1;
				for (CustomField customField : customFields) {
					if (customField.getName().equals(RED_CUSTOM_FIELD_SEVERIDADE_NAME)) {
						idCustomFieldSeveridade = customFields
								.indexOf(customField);
					}
				}

				// The field is replaced rather than edited: removed and a new one appended, so its
				// position in the list changes; an issue lacking Severidade gets none added.
				if (idCustomFieldSeveridade >= 0) {
					customFields.remove(idCustomFieldSeveridade);

					// The value comes from the ticket's Kayako priority title, not from the Kayako
					// priority custom field that set priorityId above.
					customFields.add(new CustomField(
							RED_CUSTOM_FIELD_SEVERIDADE_ID,
							RED_CUSTOM_FIELD_SEVERIDADE_NAME,
							converterSeverityKayakoRedmine(this
									.getKayakoManager().getTicketPriorityById(
											ticket.getPriorityId()).getTitle())));
				}
				
				// The ticket is changed only after Redmine accepts the issue update.
				this.getRedmineManager().update(issue);
				
				// Leaving KAY_STATUS_EM_ANDAMENTO means a repeated call for the same ticket
				// returns false until its status is set back in Kayako.
				ticket.setStatusId(KAY_STATUS_DEFEITO_CADASTRADO);
				this.getKayakoManager().update(ticket);
			}
			// Connections are closed on both normal returns; an exception thrown earlier skips
			// this and leaves them open for the next call on this instance to reuse.
			closeConectionsJDBC();

			return true;
		}

		closeConectionsJDBC();
		return false;
	}

	/**
	 * 
	 * @param issueId
	 *            ID do defeito aberto pelo consultor no Redmine
	 * 
	 * @return Verdadeiro, no caso da atualização ter sido realizado com sucesso
	 * 
	 * @throws RedmineException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Boolean updateKayako(int issueId) throws RedmineException,
			IOException, SQLException, ClassNotFoundException {

		// Each helper here reloads the issue from Redmine: the ticket lookup, the post creation
		// and its field reads all fetch it again.
		int ticketId = getTicketIdOfIssue(issueId);
		// 0 means the issue has no Nr. Portal value, so nothing in Kayako is changed.
		if (ticketId != 0) {
			Issue issue = this.getRedmineManager().getIssueById(issueId);
			Ticket ticket = this.getKayakoManager().getTicketById(ticketId);

			// Only issues on the tracker named Defeito are handled; other trackers and other
			// statuses fall through to return false.
			if (issue.getTracker().getName().equals(RED_TRACKER_NAME_DEFEITO)) {
				// Support and cancelled issues both get a private post with the issue's
				// Documentação text and send the ticket back to the department matched from the
				// project's system code, retyped as KAY_TYPE_ERRO; they differ only in the ticket
				// status set.
				if (issue.getStatusId() == RED_STATUS_SUPORTE) {
					// The post is created before the ticket update, so a failed update still
					// leaves the post in Kayako.
					createTicketPostReturn(issueId);

					ticket.setStatusId(KAY_STATUS_COMPLEMENTAR_INFORMACOES);
					// getDepartmentIdTicket gives 0 when no system code or department matches, and
					// that 0 is assigned as is.
					ticket.setDepartmentId(getDepartmentIdTicket(issue));
					ticket.setTypeId(KAY_TYPE_ERRO);
					this.getKayakoManager().update(ticket);

					closeConectionsJDBC();

					return true;

				} else if (issue.getStatusId() == RED_STATUS_CANCELADO) {
					createTicketPostReturn(issueId);

					ticket.setStatusId(KAY_STATUS_REAVALIACAO_SUPORTE);
					ticket.setDepartmentId(getDepartmentIdTicket(issue));
					ticket.setTypeId(KAY_TYPE_ERRO);
					this.getKayakoManager().update(ticket);

					closeConectionsJDBC();

					return true;

				} else if (issue.getStatusId() == RED_STATUS_FECHADO) {
					// A closed issue gets a non-private post with the full closing text and the
					// ticket moves to KAY_STATUS_BAIXADO; department and type stay as they were.
					createTicketPostClosed(issueId);

					ticket.setStatusId(KAY_STATUS_BAIXADO);
					this.getKayakoManager().update(ticket);

					closeConectionsJDBC();

					return true;
				}
			}
		}

		closeConectionsJDBC();
		return false;
	}

	/**
	 * Obtém os dados de um ticket do Kayako e cria um novo defeito no Redmine
	 * 
	 * @param ticket
	 *            Chamado aberto pelo cliente no Kayako
	 * 
	 * @return Objeto do defeito criado no Redmine
	 * 
	 * @throws Exception
	 */
	public Issue createIssueToTicket(Ticket ticket) throws Exception {

		// An empty key means no system code was found on the ticket or no Redmine project matched
		// it; creation stops before anything is written anywhere.
		String projectKeyIssue = getProjectKeyIssue(ticket);
		if (projectKeyIssue.equals("")) {
			throw new Exception(
					"Não foi possível encontrar o projeto no Redmine para o sistema informado.");
		}

		Issue issue = new Issue();
		issue.setSubject(ticket.getSubject());
		issue.setDescription(getDescriptionIssue(ticket));
		issue.setStatusId(RED_STATUS_NOVO);
		issue.setTracker(getTrackerIssue(RED_TRACKER_NAME_DEFEITO));
		// The project key is needed because the affected version is looked up among that project's
		// versions.
		issue.setCustomFields(getCustomFieldsIssue(ticket, projectKeyIssue));
		// Each attachment is uploaded to Redmine here, before the issue exists; the returned
		// Attachment objects travel with the issue when createIssue sends it.
		issue.getAttachments().addAll(getAttachmentsIssue(ticket));
		// Priority comes from the Kayako priority custom field, defaulting to normal.
		issue.setPriorityId(getCustomPriorityOfTicket(ticket.getId()));
		// Null when the forecast field is empty, leaving the due date unset; text not in
		// dd/MM/yyyy throws ParseException and stops creation.
		issue.setDueDate(getDueDateOfTicket(ticket.getId()));

		// Verifica se a criação do chamado foi antes ou depois da integração
		// foi realizada

		Date dateCreation = new Date(ticket.getCreationTime() * 1000L);

		// Kayako creation time is in seconds, hence the multiplication by 1000L as a long to avoid
		// int overflow; for example 1500 seconds becomes Date(1500000 ms). Tickets older than the
		// cutoff keep their own creation date as start date, newer ones start on the day of the
		// call.
		if (dateCreation.before(DATE_INITIAL_INTEGRATION)) {
			issue.setStartDate(dateCreation);
		} else {
			issue.setStartDate(new Date());
		}

		// Returns the issue as Redmine created it, whose id updateRedmine then stores in Kayako.
		return this.getRedmineManager().createIssue(projectKeyIssue, issue);
	}

	/**
	 * 
	 * Obtém os anexos de um ticket através da API do Kayako e transforma em
	 * anexos do Redmine
	 * 
	 * @param ticket
	 *            Chamado aberto pelo cliente no Kayako
	 * 
	 * @return Lista de anexos do ticket
	 * 
	 * @throws IOException
	 * @throws RedmineException
	 */
	public List<Attachment> getAttachmentsIssue(Ticket ticket)
			throws IOException, RedmineException {

		List<Attachment> listAttachmentsIssue = new ArrayList<Attachment>();

		// A null list from the client is treated as no attachments and yields an empty result.
		List<TicketAttachment> listAttachmentsKayako = this.getKayakoManager()
				.getTicketAttachments(ticket.getId());

		if (listAttachmentsKayako != null) {
			for (TicketAttachment attachmentKayako : listAttachmentsKayako) {
				// Each attachment is written under the last part of its Kayako file name in the
				// working directory, uploaded, and then deleted, also when a step fails. Its contents
				// are fetched and Base64-decoded one attachment at a time.
				File fileKayako = new File(new File(attachmentKayako.getFileName()).getName());
				try {
					try (FileOutputStream fileOut = new FileOutputStream(fileKayako)) {
						fileOut.write(Base64.decodeBase64(this.getKayakoManager()
								.getTicketAttachments(ticket.getId(),
										attachmentKayako.getId()).getContents()));
					}

					// The Kayako file type of the attachment is passed as the content type of the
					// upload.
					Attachment attachmentIssue = this.getRedmineManager().uploadAttachment(
							attachmentKayako.getFileType(), fileKayako);

					listAttachmentsIssue.add(attachmentIssue);
				} finally {
					fileKayako.delete();
				}
			}
		}

		return listAttachmentsIssue;
	}

	/**
	 * Obtém os campos personalizados do Redmine para um ticket através dos
	 * campos personalizados do Kayako
	 * 
	 * @param ticket
	 *            Chamado aberto pelo cliente no Kayako
	 * 
	 * @param projectKeyIssue
	 *            Key do projeto no Redmine
	 * 
	 * @return Lista de CustomFields do Redmine
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws RedmineException
	 */
	public List<CustomField> getCustomFieldsIssue(Ticket ticket,
			String projectKeyIssue) throws IOException, SQLException,
			RedmineException, ClassNotFoundException {
		List<CustomField> customFields = new ArrayList<CustomField>();

		// Version text comes from the Gercon client table keyed by the ticket's organization; it
		// is null when no client row matches.
		String versionDescription = getVersionDescriptionClientGercon(ticket,
				projectKeyIssue);

		String programa;
		int versionIdRedmine;
		String severidadeRedmine;

		// A null or unmatched version text yields 0, which is still written into Versão Afetada.
		versionIdRedmine = getVersionIdRedmine(projectKeyIssue,
				versionDescription);

		// Absent or empty Rotina becomes an empty Programa value, since getValueCustomFieldKayako
		// returns null for both.
		programa = getValueCustomFieldKayako(ticket.getId(),
				KAY_CUSTOM_FIELD_ROTINA_ID);
		if (programa == null) {
			programa = "";
		}

		TicketPriority priorityKayako = this.getKayakoManager()
				.getTicketPriorityById(ticket.getPriorityId());
		String severidadeKayako = priorityKayako.getTitle();
		severidadeRedmine = converterSeverityKayakoRedmine(severidadeKayako);

		// Ciclo always starts at 0 on a new issue.
		customFields.add(new CustomField(RED_CUSTOM_FIELD_CICLO_ID,
				RED_CUSTOM_FIELD_CICLO_NAME, "0"));
		customFields.add(new CustomField(RED_CUSTOM_FIELD_PROGRAMA_ID,
				RED_CUSTOM_FIELD_PROGRAMA_NAME, programa));
		customFields.add(new CustomField(RED_CUSTOM_FIELD_SEVERIDADE_ID,
				RED_CUSTOM_FIELD_SEVERIDADE_NAME, severidadeRedmine));
		customFields.add(new CustomField(RED_CUSTOM_FIELD_TICKET_ID,
				RED_CUSTOM_FIELD_TICKET_NAME, String.valueOf(ticket.getId())));

		customFields.add(new CustomField(RED_CUSTOM_FIELD_VERSAO_AFETADA_ID,
				RED_CUSTOM_FIELD_VERSAO_AFETADA_NAME, String
						.valueOf(versionIdRedmine)));
		// The organization name serves twice: as the Cliente value here, and by its first two
		// characters as the Gercon account key.
		customFields.add(new CustomField(RED_CUSTOM_FIELD_CLIENTE_ID,
				RED_CUSTOM_FIELD_CLIENTE_NAME, ticket
						.getUserOrganizationName()));

		return customFields;
	}

	/**
	 * 
	 * Converte a severidade (campo personalizados Severidade) armazenado no do
	 * Kayako para seu similar no Redmine
	 * 
	 * @param severidadeKayako
	 *            Severidade do Kayako
	 * 
	 * @return Severidade do Redmine
	 */
	private String converterSeverityKayakoRedmine(String severidadeKayako) {
		// Defaults to low impact, so any unknown title maps to 3-Baixo impacto; titles compare
		// exactly, accents and case included, e.g. 2-Alto impacto c/ contorno becomes 2-Alto
		// impacto com contorno.
		String severidadeRedmine = RED_CUSTOM_FIELD_SEVERIDADE_VALUE_BAIXO_IMPACTO;

		if (severidadeKayako.equals(KAY_PRIORITY_TITLE_OPERACAO_PARADA)) {
			severidadeRedmine = RED_CUSTOM_FIELD_SEVERIDADE_VALUE_OPERACAO_PARADA;
		}
		if (severidadeKayako.equals(KAY_PRIORITY_TITLE_ALTO_IMPACTO)) {
			severidadeRedmine = RED_CUSTOM_FIELD_SEVERIDADE_VALUE_ALTO_IMPACTO;
		}
		if (severidadeKayako.equals(KAY_PRIORITY_TITLE_BAIXO_IMPACTO)) {
			severidadeRedmine = RED_CUSTOM_FIELD_SEVERIDADE_VALUE_BAIXO_IMPACTO;
		}

		return severidadeRedmine;
	}

	/**
	 * 
	 * Obtém o ID de uma versão em um determinado projeto do Redmine através de
	 * sua descrição
	 * 
	 * @param projectKeyIssue
	 *            Key do projeto
	 * 
	 * @param versionDescription
	 *            Descrição da versão
	 * 
	 * @return ID da versão no Redmine
	 * 
	 * @throws RedmineException
	 */
	public int getVersionIdRedmine(String projectKeyIssue,
			String versionDescription) throws RedmineException {

		int versionIdRedmine = 0;

		Project project = this.getRedmineManager().getProjectByKey(projectKeyIssue);
		List<Version> versions = this.getRedmineManager().getVersions(project.getId());

		// Takes the first version whose name equals the text exactly; 0 when none does, a null
		// text included.
		for (Version version : versions) {
			if (version.getName().equals(versionDescription)) {
				versionIdRedmine = version.getId();
				break;
			}
		}

		return versionIdRedmine;
	}

	/**
	 * Obtém a versão do sistema em um determinado cliente dependendo do sistema
	 * que foi selecionado no ticket do Kayako
	 * 
	 * @param ticket
	 *            Chamado aberto pelo cliente no Kayako
	 *
	 * @param projectKeyIssue
	 *            Key do projeto
	 * 
	 * @return Descrição da versão
	 * 
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public String getVersionDescriptionClientGercon(Ticket ticket,
			String projectKeyIssue) throws SQLException, ClassNotFoundException {

		String versionDescription = null;
		Statement statement = getDbConnectionGercon().createStatement();

		StringBuffer sql = new StringBuffer();
		// The account key is the first two characters of the organization name, put in double
		// quotes; a name shorter than two characters throws StringIndexOutOfBoundsException.
		sql.append("SELECT versaoCSW2, versaoUtilitarios FROM CCliente WHERE conta = \""
				+ ticket.getUserOrganizationName().substring(0, 2) + "\"");
		ResultSet rs = statement.executeQuery(sql.toString());

		// Only the first matching row is read; the components project takes the second column,
		// every other project the first.
		if (rs.next()) {
			if (projectKeyIssue.equals(RED_PROJECT_KEY_CSW_COMPONENTES)) {
				// The suffix is cut so the text can equal a Redmine version name in
				// getVersionIdRedmine.
				versionDescription = removeSuffixVersionSnapshot(rs.getString(2));
			} else {
				versionDescription = removeSuffixVersionSnapshot(rs.getString(1));
			}
		}
		rs.close();

		return versionDescription;
	}

	/**
	 * Remove o sufixo da descricao da versao, mantendo apenas as três
	 * primeiras partes separadas por ponto
	 * 
	 * @param versionDescription
	 *            Descrição da versão
	 * 
	 * @return Descrição da versão sem o sufixo
	 */
	public static String removeSuffixVersionSnapshot(String versionDescription) {
		if (versionDescription == null) {
			return null;
		}

		String[] newVersion = versionDescription.split("\\.");
		if (newVersion.length < 4) {
			return versionDescription;
		} else {
			return newVersion[0] + "." + newVersion[1] + "." + newVersion[2];
		}
	}

	/**
	 * Obtém a descrição de um defeito no Redmine a partir do último post do
	 * ticket no Kayako
	 * 
	 * @param ticket
	 *            Chamado aberto pelo cliente no Kayako
	 * 
	 * @return Descrição do defeito no Redmine
	 * 
	 */
	public String getDescriptionIssue(Ticket ticket) {
		// The last post in the list becomes the description body, so the ticket must carry at
		// least one post.
		int lastIndexPost = ticket.getListPosts().getListPosts().size() - 1;
		String descriptionIssue = ticket.getListPosts().getListPosts()
				.get(lastIndexPost).getContents();
		
		// Pega as notas do tickets e coloca abaixo do post
		if (ticket.getListNotes() != null) {
			// The separator block is added whenever a notes list exists, even if none of its notes
			// has type ticket; line breaks come from the running JVM, so the text differs between
			// hosts.
			descriptionIssue += System.getProperty("line.separator")
					+ System.getProperty("line.separator") + "---"
					+ System.getProperty("line.separator");

			for (TicketNote note : ticket.getListNotes()) {
				// Only notes of type ticket are appended, each after a blank line; other note
				// types are left out.
				if (note.getType().equals("ticket")) {
					descriptionIssue += System.getProperty("line.separator")
							+ System.getProperty("line.separator")
							+ note.getContents();
				}
			}
		}

		// A second separator always comes before the link, notes or not.
		descriptionIssue += System.getProperty("line.separator")
				+ System.getProperty("line.separator") + "---"
				+ System.getProperty("line.separator");

		// Linka o ticket do Kayako na descrição do defeito
		descriptionIssue += System.getProperty("line.separator")
				+ "\"Ticket\":" + getServerKayako()
				+ "/staff/index.php?/Tickets/Ticket/View/" + ticket.getId();

		return descriptionIssue;
	}

	/**
	 * Reads the link straight from the Kayako database, keyed by ticket id as typeid and the issue
	 * custom field id; a missing row or empty value gives 0, a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getIssueIdOfTicket(int ticketId) throws IOException,
			ClassNotFoundException, SQLException {

		String valueCustom = null;
		Statement statement = getDbConnectionKayako().createStatement();

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT fieldvalue FROM swcustomfieldvalues");
		sql.append(" WHERE typeid = " + ticketId + " and customfieldid = "
				+ KAY_CUSTOM_FIELD_ISSUE_ID);
		ResultSet query = statement.executeQuery(sql.toString());
		if (query != null) {
			if (query.next()) {
				valueCustom = query.getString(1);
			}
		}

		if (valueCustom == null || valueCustom.isEmpty()) {
			return 0;
		} else {
			return Integer.valueOf(valueCustom);
		}
	}

	/**
	 * Maps the priority field text exactly: Urgente, Normal and Baixa to their Redmine ids; absent
	 * or any other text gives RED_PRIORITY_NORMAL.
	 */
	public Integer getCustomPriorityOfTicket(int ticketId) throws IOException {
		String valuePriorityTicket = getValueCustomFieldKayako(ticketId,
				KAY_CUSTOM_FIELD_PRIORITY_ID);

		if (valuePriorityTicket == null) {
			return RED_PRIORITY_NORMAL;
		}

		if (valuePriorityTicket.equals(KAY_CUSTOM_FIELD_PRIORITY_URGENTE)) {
			return RED_PRIORITY_URGENTE;
		}
		if (valuePriorityTicket.equals(KAY_CUSTOM_FIELD_PRIORITY_NORMAL)) {
			return RED_PRIORITY_NORMAL;
		}
		if (valuePriorityTicket.equals(KAY_CUSTOM_FIELD_PRIORITY_BAIXA)) {
			return RED_PRIORITY_BAIXA;
		}

		return RED_PRIORITY_NORMAL;
	}

	public Date getDueDateOfTicket(int ticketId) throws IOException,
			ParseException {
		String dueDateString = getValueCustomFieldKayako(ticketId,
				KAY_CUSTOM_FIELD_DATA_PREVISAO_ID);

		if (dueDateString == null || dueDateString.isEmpty()) {
			return null;
		}

		// A fresh formatter per call, since SimpleDateFormat keeps parse state; it is lenient by
		// default, so an out-of-range day or month rolls over into the next month or year instead
		// of failing.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		return simpleDateFormat.parse(dueDateString);
	}

	public String getProjectKeyIssue(Ticket ticket) throws SQLException,
			IOException, ClassNotFoundException {

		String projectKey = "";

		// Extrai a sigla do sistema informada entre parênteses no campo sistema.

		String sistema = getValueCustomFieldKayako(ticket.getId(),
				KAY_CUSTOM_FIELD_SISTEMA_ID);
		if (sistema == null) {
			sistema = "";
		} else {
			// Takes the text after the first '(' and drops its last character, expecting a closing
			// ')'; for example Sistema (ABC) gives ABC. Without '(' the code is empty and the
			// empty key is returned.
			String[] contents = sistema.split("\\(");
			if (contents.length > 1) {
				sistema = contents[1].substring(0, contents[1].length() - 1);
			} else {
				sistema = "";
			}
		}
		
		if (sistema.equals("")) {
			return projectKey;
		}
		
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT");
		sql.append(" proj.identifier,");
		sql.append(" custom.value");
		sql.append(" FROM");
		sql.append(" custom_values as custom,");
		sql.append(" projects as proj");
		sql.append(" WHERE");
		sql.append(" custom.customized_id = proj.id");
		sql.append(" AND custom.custom_field_id = "
				+ RED_CUSTOM_FIELD_SISTEMAS_ID);
		// The LIKE pattern with wildcards is only a coarse filter; rows are checked against the
		// code below.
		sql.append(" AND custom.value like ?");

		PreparedStatement statement = getDbConnectionRedmine().prepareStatement(sql.toString());
		statement.setString(1, "%" + sistema + "%");
		ResultSet rs = statement.executeQuery();

		// Every row is scanned and a later match overwrites an earlier one, so with several
		// matching projects the last row returned wins; a value like ABC/DEF matches only when the
		// code equals a whole segment, a value without '/' is taken as matched by the filter.
		while (rs.next()) {
			if (rs.getString(2).contains("/")) {
				String[] sistemas = rs.getString(2).split("\\/");
				for (int contador = 0; contador < sistemas.length; contador++) {
					if (sistemas[contador].equals(sistema)) {
						projectKey = rs.getString(1);
					}
				}
			} else {
				projectKey = rs.getString(1);
			}
		}

		rs.close();

		return projectKey;
	}

	/**
	 * Finds the Kayako department for the system code of the issue's project, the reverse of
	 * getProjectKeyIssue.
	 */
	public int getDepartmentIdTicket(Issue issue) throws SQLException,
			IOException, ClassNotFoundException {

		int departmentId = 0;
		String sistema = "";

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT");
		sql.append(" value");
		sql.append(" FROM");
		sql.append(" custom_values");
		sql.append(" WHERE");
		// Keyed by the issue's project id and the Sistemas field id; only the first row is read.
		sql.append(" customized_id = " + issue.getProject().getId());
		sql.append(" AND custom_field_id = " + RED_CUSTOM_FIELD_SISTEMAS_ID);

		Statement statement = getDbConnectionRedmine().createStatement();
		ResultSet rs = statement.executeQuery(sql.toString());

		if (rs != null) {
			if (rs.next()) {
				// Only the first code is kept, e.g. ABC/DEF gives ABC.
				sistema = rs.getString(1).split("\\/")[0];
			}
		}

		// No row or an empty value returns 0 without asking Kayako.
		if (sistema.equals("")) {
			return departmentId;
		}

		List<Department> listDepartments = getKayakoManager().getDepartments();
		// The first department whose title contains the code in parentheses wins, e.g. a title
		// ending in (ABC) for ABC; none gives 0.
		for (Department department : listDepartments) {
			if (department.getTitle().contains("(" + sistema + ")")) {
				departmentId = department.getId();
				break;
			}
		}

		return departmentId;
	}

	/**
	 * Filters every tracker by its name bean property; get(0) throws IndexOutOfBoundsException
	 * when no tracker has that name.
	 */
	public Tracker getTrackerIssue(String nameTracker) throws RedmineException {
		List<Tracker> trackersAll = this.getRedmineManager().getTrackers();
		BeanPropertyValueEqualsPredicate predicate = new BeanPropertyValueEqualsPredicate(
				"name", nameTracker);

		// The cast relies on CollectionUtils.select returning a list.
		@SuppressWarnings("unchecked")
		List<Tracker> trackersFilter = (List<Tracker>) CollectionUtils.select(
				trackersAll, predicate);

		return trackersFilter.get(0);
	}

	/**
	 * Loads the ticket owner from Kayako and every Redmine user, then matches the mail property
	 * exactly against the staff email; no match throws on get(0).
	 */
	public int getWatcherIdIssue(Ticket ticket) throws IOException,
			RedmineException {

		Staff userKayako = this.getKayakoManager().getStaffById(
				ticket.getOwnerStaffId());

		List<User> usersRedmineAll = this.getRedmineManager().getUsers();
		BeanPropertyValueEqualsPredicate predicate = new BeanPropertyValueEqualsPredicate(
				"mail", userKayako.getEmail());

		@SuppressWarnings("unchecked")
		List<User> usersRedmineFilter = (List<User>) CollectionUtils.select(
				usersRedmineAll, predicate);

		return usersRedmineFilter.get(0).getId();
	}

	public void insertWatcherIssue(Issue issue, Ticket ticket)
			throws IOException, RedmineException, SQLException {

		// Only the user id is set on the Watcher; the issue is passed alongside to identify where
		// to add it.
		Watcher watcher = new Watcher();
		watcher.setId(getWatcherIdIssue(ticket));

		this.getRedmineManager().addWatcherToIssue(watcher, issue);
	}

	public void createTicketPostClosed(int issueId) throws RedmineException,
			IOException {
		// The ticket id is looked up from the issue again instead of being passed by the caller.
		int ticketId = getTicketIdOfIssue(issueId);

		TicketPost post = new TicketPost();
		post.setSubject("Atendimento " + ticketId + " encerrado.");
		post.setTicketId(ticketId);
		post.setContents(getCompleteDocumentationOfIssue(ticketId, issueId));
		// Not private, unlike the return post from createTicketPostReturn.
		post.setPrivate(false);
		post.setStaffId(KAY_STAFF_ID_DALBELOR);

		this.getKayakoManager().create(post);
	}

	public void createTicketPostReturn(int issueId) throws RedmineException,
			IOException {
		int ticketId = getTicketIdOfIssue(issueId);

		TicketPost post = new TicketPost();
		post.setSubject("Atendimento " + ticketId);
		post.setTicketId(ticketId);
		// The content is the issue's Documentação field alone.
		post.setContents(getDocumentacaoContentsOfIssue(issueId));
		post.setPrivate(true);
		post.setStaffId(KAY_STAFF_ID_DALBELOR);

		this.getKayakoManager().create(post);
	}

	public String getCompleteDocumentationOfIssue(int ticketId, int issueId)
			throws RedmineException {
		// Each of the three helpers fetches the issue separately, so this makes at least three
		// issue requests plus one per fixed version.
		String versaoCorrigida = getVersaoCorrigidaContentsOfIssue(issueId);
		String documentationIssue = getDocumentacaoContentsOfIssue(issueId);
		String distribution = getDistribuicaoContentsOfIssue(issueId);
		if (distribution == null) {
			distribution = "";
		}

		// Builds one sentence; with Distribuição Corrigido and ticket 12 it reads O atendimento 12
		// foi fechado e a aplicação já se encontra corrigida em seu servidor. Segue a documentação
		// do atendimento: followed by the field text.
		String documentation = "O atendimento " + ticketId + " foi fechado";

		if (distribution.equals(RED_CUSTOM_FIELD_DISTRIBUICAO_VALUE_COM_SNAPSHOT)) {
			documentation += " e estaremos na sequência enviando uma atualização com esta alteração. "
					+ "Favor entrar em contato com a sua área de TI para a instalação desta atualização";

		} else if (distribution
				.equals(RED_CUSTOM_FIELD_DISTRIBUICAO_VALUE_CORRIGIDO)) {
			documentation += " e a aplicação já se encontra corrigida em seu servidor";
		} else {
			// With no distribution match and no fixed versions nothing is added, so the text runs
			// straight from foi fechado to the documentation.
			if (versaoCorrigida != null) {
				documentation += " e estará disponível nas seguintes versões: "
						+ versaoCorrigida
						+ " com previsão máxima de liberação até a próxima terça-feira. "
						+ "Caso tenha urgência na liberação deste release,"
						+ " favor entrar em contato com a sua área de TI para solicitar um adiantamento desta atualização";
			}
		}

		// String concatenation turns a null Documentação into the literal text null.
		documentation += ". Segue a documentação do atendimento: "
				+ documentationIssue;

		return documentation;
	}

	public String getDocumentacaoContentsOfIssue(int issueId)
			throws RedmineException {
		Issue issue = this.getRedmineManager().getIssueById(issueId);
		return issue.getCustomField(RED_CUSTOM_FIELD_DOCUMENTACAO_NAME);
	}

	public String getDistribuicaoContentsOfIssue(int issueId)
			throws RedmineException {
		Issue issue = this.getRedmineManager().getIssueById(issueId);
		return issue.getCustomField(RED_CUSTOM_FIELD_DISTRIBUICAO_NAME);
	}

	public int getTicketIdOfIssue(int issueId) throws RedmineException {
		Issue issue = this.getRedmineManager().getIssueById(issueId);

		// Read by field name; null or empty gives 0, and a non-numeric value throws
		// NumberFormatException.
		String ticketId = issue.getCustomField(RED_CUSTOM_FIELD_TICKET_NAME);
		if (ticketId == null) {
			return 0;
		}
		if (ticketId.equals("")) {
			return 0;
		}

		return Integer.valueOf(ticketId);
	}

	public void updateIssueIdInKayako(Ticket ticket, int issueId)
			throws SQLException, ClassNotFoundException {
		// Writes the link row for the ticket: updates it when present, inserts it otherwise.
		Statement statement = getDbConnectionKayako().createStatement();

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM swcustomfieldvalues");
		sql.append(" WHERE typeid = " + ticket.getId()
				+ " and customfieldid = " + KAY_CUSTOM_FIELD_ISSUE_ID);
		ResultSet query = statement.executeQuery(sql.toString());
		// getRow is 0 when next found no row, which selects the insert branch.
		query.next();
		if (query.getRow() > 0) {
			sql = new StringBuffer();
			sql.append("UPDATE");
			// The issue id is written as an unquoted number into fieldvalue.
			sql.append(" swcustomfieldvalues" + " set fieldvalue = " + issueId);
			sql.append(" WHERE typeid = " + ticket.getId()
					+ " and customfieldid = " + KAY_CUSTOM_FIELD_ISSUE_ID);

			statement.executeUpdate(sql.toString());
		} else {
			sql = new StringBuffer();
			sql.append("INSERT INTO");
			sql.append(" swcustomfieldvalues(fieldvalue, typeid, customfieldid)");
			sql.append(" VALUES (" + issueId + "," + ticket.getId() + ","
					+ KAY_CUSTOM_FIELD_ISSUE_ID + ")");

			statement.executeUpdate(sql.toString());
		}
	}

	public String getVersaoCorrigidaContentsOfIssue(int issueId)
			throws RedmineException {
		String versoes = "";

		Issue issue = this.getRedmineManager().getIssueById(issueId);

		// Matches the field by numeric id rather than by name; each value is resolved to its
		// version name and names are joined with a comma and space.
		for (CustomField customField : issue.getCustomFields()) {
			if (customField.getId() == RED_CUSTOM_FIELD_VERSAO_CORRIGIDA_ID) {
				for (String versao : customField.getValues()) {
					Version version = this.getRedmineManager().getVersionById(
							Integer.valueOf(versao));
					versoes = versoes.isEmpty() ? version.getName() : versoes
							+ ", " + version.getName();
				}
			}
		}

		// No version gives null, which getCompleteDocumentationOfIssue uses to leave out the
		// versions sentence.
		if (versoes.equals("")) {
			return null;
		} else {
			// getId returns an Integer and the constant is an int, so != unboxes and compares
			// values; e.g. versions named X and Y outside the components project give X, Y (CSW).
			if (issue.getProject().getId() != RED_PROJECT_ID_CSW_COMPONENTES) {
				versoes += " (CSW)";
			} else {
				versoes += " (CSW Componentes)";
			}
		}

		return versoes;
	}

	public String getValueCustomFieldKayako(Integer ticketId,
			Integer idCustomField) throws IOException {
		String valueCustomField = null;

		// Fetches every custom field group of the ticket through the Kayako API and scans all of
		// their fields.
		ListTicketCustomFields listCustomFieldsKayako = this
				.getKayakoManager()
				.getListTicketCustomFieldsByTicketId(
						ticketId);

		for (ListTicketGroupsCustomField groupCustomField : listCustomFieldsKayako
				.getListTicketGroupsCustomField()) {

			if (groupCustomField.getListTicketCustomFields() != null) {
				for (TicketCustomField customField : groupCustomField
						.getListTicketCustomFields()) {
					// Compared by id across every group; an empty content leaves the earlier value
					// and a later non-empty match overwrites it, so callers get null for absent or
					// empty fields.
					if (customField.getId() == idCustomField.intValue()) {
						if (!customField.getContents().isEmpty()) {
							valueCustomField = customField.getContents();
						}
					}
				}
			}
		}
		
		return valueCustomField;
	}

	public void sortedIssues() throws RedmineException,
			ClassNotFoundException, SQLException {
		// TreeMap keeps sort numbers ascending; because calculateSortedNUmber negates its score,
		// the most pressing issues come first.
		Map<Long, List<Issue>> mapIssues = new TreeMap<Long, List<Issue>>();

		Map<String, String> pParameters = new HashMap<String, String>();
		pParameters.put("tracker_id", RED_TRACKER_ID_DEFEITO);
		pParameters.put("project_id", RED_PROJECT_KEY_CSW);

		// Only issues returned by this query for the defect tracker and CSW project are ranked;
		// others keep their current Ordem value.
		List<Issue> issues = this.getRedmineManager().getIssues(pParameters);
		for (Issue issue : issues) {
			// Every issue here must carry a Severidade value, since calculateSortedNUmber calls
			// equals on it.
			Long sortNumber = calculateSortedNUmber(
					issue.getCustomField(RED_CUSTOM_FIELD_SEVERIDADE_NAME),
					issue.getPriorityId(), issue.getCreatedOn(),
					issue.getDueDate());

			List<Issue> listMapIssue = new ArrayList<Issue>();
			if (mapIssues.containsKey(sortNumber)) {
				listMapIssue = mapIssues.get(sortNumber);
			}
			listMapIssue.add(issue);
			// Issues with the same sort number are ordered by ascending id; sorting after each add
			// keeps the group ordered.
			Collections.sort(listMapIssue, new Comparator<Issue>() {
				public int compare(Issue i1, Issue i2) {
					return i1.getId().compareTo(i2.getId());
				}
			});
			mapIssues.put(sortNumber, listMapIssue);
		}

		StringBuffer sql;
		// Ranks start at 1 and run across all groups in map order, e.g. sort numbers -22010 for
		// issue 5 and -210 for issue 3 give Ordem 1 to issue 5 and 2 to issue 3.
		Integer count = 1;
		for (Map.Entry<Long, List<Issue>> entry : mapIssues.entrySet()) {
			for (Issue issue : entry.getValue()) {
				sql = new StringBuffer();

				// The issue's Ordem row is updated, and a new custom_values row is inserted only when
				// it has none. Redmine keeps an empty row for a field without value, which the API
				// reports as null. These writes go straight to the Redmine database, not through the API.
				sql.append(" UPDATE custom_values SET value = \'" + count
						+ "\'");
				sql.append(" WHERE");
				sql.append(" 	custom_values.custom_field_id = "
						+ RED_CUSTOM_FIELD_ORDEM_ID);
				sql.append(" 	AND custom_values.customized_id = "
						+ issue.getId());
				sql.append(" 	AND custom_values.customized_type = \'Issue\'");

				Statement stm = this.getDbConnectionRedmine()
						.createStatement();
				// executeUpdate returns the count of changed rows; 0 sends the code to the insert
				// of a new row.
				if (stm.executeUpdate(sql.toString()) == 0) {
					sql = new StringBuffer();
					sql.append(" INSERT INTO custom_values (value, custom_field_id, customized_id, customized_type) ");
					sql.append(" VALUES (" + count + "," + RED_CUSTOM_FIELD_ORDEM_ID
							+ "," + issue.getId() + "," + "\'Issue\')");					
					stm.executeUpdate(sql.toString());
				}
				// A new statement is opened and closed for each issue.
				stm.close();

				count++;
			}
		}
	}

	public Long calculateSortedNUmber(String severidade, Integer priority,
			Date create, Date due) {
		// Score is a weight band from severity and priority plus ten points per whole day open,
		// then negated.
		Long sortNumber = 0L;

		// SORTED_NUMBER = SEVERITY_WEIGHT + PRIORITY_WEIGHT + ELASPED_TIME_WEIGHT
		
		if (severidade.equals(RED_CUSTOM_FIELD_SEVERIDADE_VALUE_OPERACAO_PARADA)) {
			if (priority.equals(RED_PRIORITY_URGENTE)) {
				sortNumber = 22000L;
			}
			if (priority.equals(RED_PRIORITY_NORMAL)) {
				sortNumber = 21000L;
			}
			if (priority.equals(RED_PRIORITY_BAIXA)) {
				sortNumber = 20000L;
			}
		}

		if (severidade.equals(RED_CUSTOM_FIELD_SEVERIDADE_VALUE_ALTO_IMPACTO)) {
			if (priority.equals(RED_PRIORITY_URGENTE)) {
				sortNumber = 2000L;
			}
			if (priority.equals(RED_PRIORITY_NORMAL)) {
				sortNumber = 800L;
			}
			if (priority.equals(RED_PRIORITY_BAIXA)) {
				sortNumber = 600L;
			}
		}

		if (severidade.equals(RED_CUSTOM_FIELD_SEVERIDADE_VALUE_BAIXO_IMPACTO)) {
			if (priority.equals(RED_PRIORITY_URGENTE)) {
				sortNumber = 300L;
			}
			if (priority.equals(RED_PRIORITY_NORMAL)) {
				sortNumber = 200L;
			}
			if (priority.equals(RED_PRIORITY_BAIXA)) {
				sortNumber = 100L;
			}
		}

		// Calcula a quantidade de tempo em que o ticket está aberto no dia,
		// subtraindo a diferença
		// da data de criação do ticket pela data atual.
		// Para que o maxímo de tempo aberto apareça no campo ordem,
		// ou seja,
		// o primeiro, é multiplicado esse dia por (-1).

		Date today = new Date();
		// Whole days by integer division, times 10; the day length product fits in an int.
		// Example: Alto impacto, normal priority, open 3 days 5 hours gives 800 + 30 = 830,
		// returned as -830, while a low-impact low issue open 120 days reaches 100 + 1200 = 1300
		// and ranks above it.
		Long daysIndice = ((today.getTime() - create.getTime()) / (1000 * 60 * 60 * 24)) * 10;
		sortNumber = sortNumber + daysIndice;
		// Negation makes higher scores smaller, so they come first in the ascending TreeMap of
		// sortedIssues.
		sortNumber = sortNumber * -1;

		return sortNumber;
	}

}
