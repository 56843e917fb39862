/*
 * Keeps a country spinner and a dialing-code field in step for an Activity. setup must run before
 * the other calls: it loads the shared country list, adds an invalid-country entry last, and wires
 * listeners so a typed code selects its country. Spinner touches and the D-pad center key open
 * RegisterSearchCountry, whose result the activity must hand to onSelected.
 */
package com.privotra.thetachat.scr.view;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.privotra.thetachat.beans.CountryList;
import com.privotra.thetachat.beans.MyXMLHandler;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.RegisterSearchCountry;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

public class CountrySelector {
	public final static int PICK_COUNTRY_REQUEST = 0;
	public static String Default_Country_Code = "65";

	private Activity ctx;
	private Spinner spnCountries = null; 
	private EditText txtCountry = null;
	private CountryList cList;

	public CountrySelector(Activity context) {
		ctx = context;
	}

	public void setup(int spnId, int txtCountryId) {
		if (MyXMLHandler.countryList == null) Utilities.parseXMLCountries(ctx);
		cList = MyXMLHandler.countryList;
		// The appended entry is the last name, so size() - 1 is the index used whenever a code has
		// no match.
		cList.nameList().add(ctx.getString(R.string.invalid_country));

		txtCountry = (EditText) ctx.findViewById(txtCountryId);
		spnCountries = (Spinner) ctx.findViewById(spnId);
		ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(ctx, R.layout.spinner_item, cList.nameList());
		spnCountries.setAdapter(spnAdapter);

		spnCountries.setPromptId(R.string.choose_your_country);
		spnCountries.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent searchCountry = new Intent(ctx, RegisterSearchCountry.class);
					ctx.startActivityForResult(searchCountry, PICK_COUNTRY_REQUEST);
				}
				// Returning true consumes every touch, so the spinner's own dropdown never opens
				// and only the search screen is used.
				return true;
			}
		});
		spnCountries.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					Intent searchCountry = new Intent(ctx, RegisterSearchCountry.class);
					ctx.startActivityForResult(searchCountry, PICK_COUNTRY_REQUEST);
					ret = true;
				}
				return ret;
			}
		});

		txtCountry.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// E.g. typing "65" selects the index findCode returns for it; an empty or unknown
				// code falls back to the invalid entry.
				int idx = cList.findCode(s.toString());
				if (idx >= 0) spnCountries.setSelection(idx);
				else spnCountries.setSelection(cList.nameList().size() - 1);
			}
		});
		// Setting the text fires the watcher above, so the spinner starts on the default code's
		// entry.
		txtCountry.setText(Default_Country_Code);
	}

	public void onSelected(int req, int res, Intent data) {
		if (req == PICK_COUNTRY_REQUEST) {
			if (res == Activity.RESULT_OK) {
				String ctryCode = data.getStringExtra("ctry_code");
				// With no index returned the invalid entry is chosen; setText below also triggers
				// the watcher, and the explicit setSelection after it overrides that choice.
				int ctryIdx = data.getIntExtra("ctry_idx", cList.nameList().size() - 1);
				
				txtCountry.setText(ctryCode);
				spnCountries.setSelection(ctryIdx);
			}
		}
	}

	public String getCode() {
		String code = txtCountry.getText().toString();
		// An empty field is reset to the default code and reported; a null result tells the caller
		// there is no valid code.
		if (StrUtils.isEmpty(code)) {
			txtCountry.setText(Default_Country_Code);
			UIUtils.alert(ctx, R.string.country_code_not_null);
			code = null;
		} else {//check if it is valid
			int idx = cList.findCode(code);
			if (idx < 0) {
				UIUtils.alert(ctx, R.string.invalid_country_code);
				code = null;
			}
		}
		return code;
	}

	public String getCountryCodeByIso(String sIso) {
		String sCode = cList.findCodeByIso(sIso);
		return sCode;
	}
}
