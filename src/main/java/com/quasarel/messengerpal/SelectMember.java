/*
 * InfoSelect fills id with the field id when this choice is picked, before sending it to its
 * handler.
 */
package com.quasarel.messengerpal;

/**
 * One choice of a picker: the stored value, its label, and the id of the field it was picked for.
 */
public class SelectMember {
	public String value;
	public String valueName;
	public String id = "";

	public SelectMember(String value, String valueName) {
		this.value = value;
		this.valueName = valueName;
	}
}
