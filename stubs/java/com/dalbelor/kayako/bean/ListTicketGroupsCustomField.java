package com.dalbelor.kayako.bean;

import java.util.List;

import lombok.Data;

/** Stand-in for the Kayako API bean of the same name (Kayako can't be had here). */
@Data
public class ListTicketGroupsCustomField {
	private List<TicketCustomField> listTicketCustomFields;
}
