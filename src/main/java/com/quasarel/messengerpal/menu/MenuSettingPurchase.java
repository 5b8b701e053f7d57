/*
 * Lists the purchasable items and starts a purchase through IabHelper for the tapped row; the
 * listener receives the outcome. On success, the item's key is saved as "1" in default
 * preferences, then the server is told. The paid_no_ad key is the same one CommonTabActivity
 * checks before placing the banner.
 */
package com.quasarel.messengerpal.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quasarel.messengerpal.CommonActivity;
import com.quasarel.messengerpal.R;
import com.quasarel.messengerpal.SnConfig;
import com.quasarel.messengerpal.SnHttpRequest;
import com.quasarel.messengerpal.util.IabHelper;
import com.quasarel.messengerpal.util.IabResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lists the paid items. A purchase the billing service answers as paid is reported to the server
 * and stored; opened by a profile (referer "user_purchase"), it hands back "user_refresh".
 */
public class MenuSettingPurchase extends CommonActivity {
	/**
	 * Order matches the list rows: row 0 buys "paid_no_ad" and row 1 buys "paid_view_photos".
	 */
	private static final String[] SKUS = { "paid_no_ad", "paid_view_photos" };
	private IabHelper iabHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iabHelper = new IabHelper(this);

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.purchase_no_ad_title), getString(R.string.purchase_photos_title) }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				iabHelper.launchPurchaseFlow(SKUS[position], purchaseFinished);
			}
		});
		setContentView(listView);
	}

	private IabHelper.OnIabPurchaseFinishedListener purchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, String sku) {
			// The toast also shows for failures, with the response code in the message.
			Toast.makeText(MenuSettingPurchase.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			if (!result.isSuccess()) return;

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MenuSettingPurchase.this).edit();
			// Saved before the server call, so the local flag holds even if that request fails.
			editor.putString(sku, "1");
			editor.commit();

			SnHttpRequest request = new SnHttpRequest();
			// An empty Handler, so the server's reply is not read.
			request.mHandler = new Handler();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("item", sku));
			request.snRequest(MenuSettingPurchase.this, "get", SnConfig.API_URL + SnConfig.URL_SETTING_SET_PAID, params);

			// Only a screen opened with referer "user_purchase" closes here. Otherwise the list
			// stays open for another purchase.
			if ("user_purchase".equalsIgnoreCase(getIntent().getStringExtra("referer"))) {
				setResult(RESULT_OK, new Intent().putExtra("result", "user_refresh"));
				manualFinish();
			}
		}
	};
}
