package com.dalbelor.kayako.bean;

import java.util.List;

import lombok.Data;

/** Stand-in for the Kayako API bean of the same name (Kayako can't be had here). */
@Data
public class Ticket {
	private int id;
	private int departmentId;
	private int statusId;
	private int typeId;
	private int priorityId;
	private String subject;
	private long creationTime;
	private String userOrganizationName;
	private int ownerStaffId;
	private ListTicketPosts listPosts;
	private List<TicketNote> listNotes;
}
