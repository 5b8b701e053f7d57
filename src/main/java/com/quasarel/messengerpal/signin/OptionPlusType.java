/*
 * Plain holder with public fields. type chooses how OptionPlusTypeAdapter lays out the row, and
 * valueName is the text shown as the value.
 */
package com.quasarel.messengerpal.signin;

/**
 * One row of the sign-up option lists: a "desc", "title", "select" or "text" row of field fid.
 */
public class OptionPlusType {
	public String type, fid, title, value, valueName;

	public OptionPlusType(String type, String fid, String title, String value, String valueName) {
		this.type = type;
		this.fid = fid;
		this.title = title;
		this.value = value;
		this.valueName = valueName;
	}
}
