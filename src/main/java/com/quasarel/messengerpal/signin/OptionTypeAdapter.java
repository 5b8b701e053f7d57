/*
 * Only fixes the adapter's item type to OptionType; drawing and tap rules are inherited unchanged.
 */
package com.quasarel.messengerpal.signin;

import android.content.Context;

import java.util.ArrayList;

public class OptionTypeAdapter extends OptionPlusTypeAdapter<OptionType> {
	public OptionTypeAdapter(Context context, int textViewResourceId, ArrayList<OptionType> items) {
		super(context, textViewResourceId, items);
	}
}
