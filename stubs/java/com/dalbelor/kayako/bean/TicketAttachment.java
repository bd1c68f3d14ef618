package com.dalbelor.kayako.bean;

import lombok.Data;

/** Stand-in for the Kayako API bean of the same name (Kayako can't be had here). */
@Data
public class TicketAttachment {
	private int id;
	private String fileName;
	private String fileType;
	private String contents;
}
