/*
 * Plain holder with public fields. The four-argument constructor sets title2 to an empty string
 * rather than null.
 */
package com.quasarel.messengerpal.menu;

/**
 * One row of the settings lists.
 */
public class MenuSettingValue {
	public String type, key, value, title1, title2;

	public MenuSettingValue(String type, String key, String value, String title1, String title2) {
		this.type = type;
		this.key = key;
		this.value = value;
		this.title1 = title1;
		this.title2 = title2;
	}

	public MenuSettingValue(String type, String key, String value, String title1) {
		this(type, key, value, title1, "");
	}
}
