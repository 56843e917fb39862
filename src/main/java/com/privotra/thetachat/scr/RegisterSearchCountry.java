/*
 * Shows the country list held in the shared MyXMLHandler.countryList, narrowed as the user types,
 * and answers the tapped country's dial code and index. mItems is the adapter's own list, cleared
 * and refilled in place on each edit. A tap maps the shown row back to the full list to find its
 * index.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.beans.CountryList;
import com.privotra.thetachat.beans.MyXMLHandler;
import com.privotra.thetachat.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable country list, started for a result by CountrySelector. RESULT_OK carries
 * "ctry_code" (dial code without '+') and "ctry_idx" (index in the CountryList lists).
 */
public class RegisterSearchCountry extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, TextWatcher {

	private CountryList cList;
	private List<String> mItems = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_search_country);
		// The country XML is parsed only while the shared list is still null, so later openings
		// reuse it.
		if (MyXMLHandler.countryList == null) Utilities.parseXMLCountries(this);
		cList = MyXMLHandler.countryList;

		((TextView) findViewById(R.id.tv_header)).setText(R.string.choose_your_country);
		((TextView) findViewById(R.id.btn_cancel)).setText(R.string.cancel);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		mItems.addAll(cList.filter(""));
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mItems);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		((EditText) findViewById(R.id.search)).addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows show the display text "Name (+code)"; its place in the full list is the index of
		// the country in the code and name lists.
		int idx = cList.fullList().indexOf(mItems.get(position));
		// A row whose text is not in the full list is ignored, and the screen stays open.
		if (idx < 0) {
			return;
		}
		Intent data = new Intent();
		// If the tapped row sits at index 80 in fullList, the code is codeList().get(80) and 80 is
		// returned as ctry_idx.
		data.putExtra("ctry_code", cList.codeList().get(idx));
		data.putExtra("ctry_idx", idx);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The adapter was built on mItems, so changing that list and calling notifyDataSetChanged
		// updates the rows. The search text is trimmed first, so " fr " filters as "fr".
		mItems.clear();
		mItems.addAll(cList.filter(s.toString().trim()));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
