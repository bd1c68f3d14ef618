/*
 * Each public method opens its own JDBC connection through connect, runs one statement through
 * query or execute, and turns any SQLException into an IOException. single turns an empty result
 * into an IOException ending "not found in Kayako".
 */
package com.dalbelor.kayako.utils;

import com.dalbelor.kayako.bean.Department;
import com.dalbelor.kayako.bean.ListTicketCustomFields;
import com.dalbelor.kayako.bean.ListTicketGroupsCustomField;
import com.dalbelor.kayako.bean.ListTicketPosts;
import com.dalbelor.kayako.bean.Staff;
import com.dalbelor.kayako.bean.Ticket;
import com.dalbelor.kayako.bean.TicketAttachment;
import com.dalbelor.kayako.bean.TicketCustomField;
import com.dalbelor.kayako.bean.TicketNote;
import com.dalbelor.kayako.bean.TicketPost;
import com.dalbelor.kayako.bean.TicketPriority;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.mysql.cj.jdbc.Driver;

/**
 * Stand-in for the Kayako API client (Kayako can't be had here). Instead of calling a Kayako
 * server it keeps the helpdesk in the Kayako database on MariaDB (schema in
 * stubs/kayako/schema.sql), found through the system properties kayako.db.url, kayako.db.user and
 * kayako.db.password.
 */
public class KayakoManager {

	private interface Row<T> {
		T read(ResultSet rs) throws SQLException;
	}

	/**
	 * The server, API key and secret key are ignored; the database comes only from system
	 * properties.
	 */
	public KayakoManager(String server, String apiKey, String secretKey) {
	}

	public Ticket getTicketById(int ticketId) throws IOException {
		Ticket ticket = single(query("SELECT departmentid, ticketstatusid, tickettypeid, priorityid, subject, dateline,"
				+ " userorganization, ownerstaffid FROM swtickets WHERE ticketid = ?", rs -> {
					Ticket t = new Ticket();
					t.setId(ticketId);
					t.setDepartmentId(rs.getInt(1));
					t.setStatusId(rs.getInt(2));
					t.setTypeId(rs.getInt(3));
					t.setPriorityId(rs.getInt(4));
					t.setSubject(rs.getString(5));
					t.setCreationTime(rs.getLong(6));
					t.setUserOrganizationName(rs.getString(7));
					t.setOwnerStaffId(rs.getInt(8));
					return t;
				}, ticketId), "Ticket " + ticketId);
		ListTicketPosts posts = new ListTicketPosts();
		posts.setListPosts(query("SELECT subject, contents, staffid, isprivate FROM swticketposts WHERE ticketid = ?"
				+ " ORDER BY ticketpostid", rs -> {
					TicketPost post = new TicketPost();
					post.setTicketId(ticketId);
					post.setSubject(rs.getString(1));
					post.setContents(rs.getString(2));
					post.setStaffId(rs.getInt(3));
					post.setPrivate(rs.getBoolean(4));
					return post;
				}, ticketId));
		ticket.setListPosts(posts);
		List<TicketNote> notes = query("SELECT notetype, contents FROM swticketnotes WHERE ticketid = ? ORDER BY ticketnoteid",
				rs -> {
					TicketNote note = new TicketNote();
					note.setType(rs.getString(1));
					note.setContents(rs.getString(2));
					return note;
				}, ticketId);
		// A ticket without notes has no note list at all.
		ticket.setListNotes(notes.isEmpty() ? null : notes);
		return ticket;
	}

	public void update(Ticket ticket) throws IOException {
		execute("UPDATE swtickets SET ticketstatusid = ?, departmentid = ?, tickettypeid = ? WHERE ticketid = ?",
				ticket.getStatusId(), ticket.getDepartmentId(), ticket.getTypeId(), ticket.getId());
	}

	public TicketPriority getTicketPriorityById(int priorityId) throws IOException {
		return single(query("SELECT title FROM swticketpriorities WHERE priorityid = ?", rs -> {
			TicketPriority priority = new TicketPriority();
			priority.setTitle(rs.getString(1));
			return priority;
		}, priorityId), "Priority " + priorityId);
	}

	public List<TicketAttachment> getTicketAttachments(int ticketId) throws IOException {
		return query("SELECT attachmentid, filename, filetype, NULL FROM swattachments WHERE ticketid = ?"
				+ " ORDER BY attachmentid", this::readAttachment, ticketId);
	}

	public TicketAttachment getTicketAttachments(int ticketId, int attachmentId) throws IOException {
		return single(query("SELECT attachmentid, filename, filetype, contents FROM swattachments"
				+ " WHERE ticketid = ? AND attachmentid = ?", this::readAttachment, ticketId, attachmentId),
				"Attachment " + attachmentId);
	}

	private TicketAttachment readAttachment(ResultSet rs) throws SQLException {
		TicketAttachment attachment = new TicketAttachment();
		attachment.setId(rs.getInt(1));
		attachment.setFileName(rs.getString(2));
		attachment.setFileType(rs.getString(3));
		byte[] contents = rs.getBytes(4);
		attachment.setContents(contents == null ? null : Base64.getEncoder().encodeToString(contents));
		return attachment;
	}

	/**
	 * Every defined field, grouped, with the ticket's value or empty contents.
	 */
	public ListTicketCustomFields getListTicketCustomFieldsByTicketId(int ticketId) throws IOException {
		Map<Integer, ListTicketGroupsCustomField> groups = new LinkedHashMap<>();
		query("SELECT f.customfieldgroupid, f.customfieldid, COALESCE(v.fieldvalue, '') FROM swcustomfields f"
				+ " LEFT JOIN swcustomfieldvalues v ON v.customfieldid = f.customfieldid AND v.typeid = ?"
				+ " ORDER BY f.customfieldgroupid, f.customfieldid", rs -> {
					ListTicketGroupsCustomField group = groups.computeIfAbsent(rs.getInt(1), id -> {
						ListTicketGroupsCustomField g = new ListTicketGroupsCustomField();
						g.setListTicketCustomFields(new ArrayList<>());
						return g;
					});
					TicketCustomField field = new TicketCustomField();
					field.setId(rs.getInt(2));
					field.setContents(rs.getString(3));
					group.getListTicketCustomFields().add(field);
					return field;
				}, ticketId);
		ListTicketCustomFields fields = new ListTicketCustomFields();
		fields.setListTicketGroupsCustomField(new ArrayList<>(groups.values()));
		return fields;
	}

	public List<Department> getDepartments() throws IOException {
		return query("SELECT departmentid, title FROM swdepartments ORDER BY departmentid", rs -> {
			Department department = new Department();
			department.setId(rs.getInt(1));
			department.setTitle(rs.getString(2));
			return department;
		});
	}

	public Staff getStaffById(int staffId) throws IOException {
		return single(query("SELECT email FROM swstaff WHERE staffid = ?", rs -> {
			Staff staff = new Staff();
			staff.setEmail(rs.getString(1));
			return staff;
		}, staffId), "Staff " + staffId);
	}

	public void create(TicketPost post) throws IOException {
		execute("INSERT INTO swticketposts (ticketid, subject, contents, staffid, isprivate) VALUES (?, ?, ?, ?, ?)",
				post.getTicketId(), post.getSubject(), post.getContents(), post.getStaffId(), post.isPrivate());
	}

	private static <T> T single(List<T> list, String what) throws IOException {
		if (list.isEmpty()) {
			throw new IOException(what + " not found in Kayako");
		}
		return list.get(0);
	}

	private Connection connect() throws SQLException {
		Properties info = new Properties();
		info.setProperty("user", System.getProperty("kayako.db.user"));
		info.setProperty("password", System.getProperty("kayako.db.password"));
		return new Driver().connect(System.getProperty("kayako.db.url"), info);
	}

	private <T> List<T> query(String sql, Row<T> row, Object... params) throws IOException {
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
				ResultSet rs = statement.executeQuery()) {
			List<T> list = new ArrayList<>();
			while (rs.next()) {
				list.add(row.read(rs));
			}
			return list;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private void execute(String sql, Object... params) throws IOException {
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
