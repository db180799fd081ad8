/*
 * Holds a milestone's project id and owner id as read by MileStoneUtil; both are fixed when it is
 * built.
 */
package com.calvodex.servicedesk.project.form;

public class MileStoneForm {
	private final Long projectid;
	private final Long ownerid;

	public MileStoneForm(Long projectid, Long ownerid) {
		this.projectid = projectid;
		this.ownerid = ownerid;
	}

	public Long getProjectid() {
		return projectid;
	}

	public Long getOwnerid() {
		return ownerid;
	}
}
