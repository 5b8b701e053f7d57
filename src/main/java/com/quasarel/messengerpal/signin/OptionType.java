/*
 * Always a "select" row with an empty fid, so OptionPlusTypeAdapter draws it as a tappable value
 * row.
 */
package com.quasarel.messengerpal.signin;

/**
 * A picker row of SigninOption, with the index its dialog checks.
 */
public class OptionType extends OptionPlusType {
	public int checkIdx;

	public OptionType(String title, String value, String valueName, int checkIdx) {
		super("select", "", title, value, valueName);
		this.checkIdx = checkIdx;
	}
}
