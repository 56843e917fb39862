/*
 * Keeps country data in four index-aligned lists, where position i in the name, iso, code and full
 * lists all describe one country. add() appends to all four at once and builds the display text,
 * for example "France (+33)". addIso, addCode and addFull each append to one list only, so callers
 * using them must keep the lists the same length themselves. Lookups are linear scans that return
 * the first match.
 */
package com.privotra.thetachat.beans;

import com.privotra.thetachat.scr.view.CountrySelector;

import java.util.ArrayList;

public class CountryList {
	private ArrayList<String> nameList = new ArrayList<String>();
	private ArrayList<String> isoList = new ArrayList<String>();
	private ArrayList<String> codeList = new ArrayList<String>();
	private ArrayList<String> fullList = new ArrayList<String>();

	public void addIso(String iso) {
		isoList.add(iso);
	}

	public ArrayList<String> isoList() {
		return isoList;
	}

	public ArrayList<String> nameList() {
		return nameList;
	}

	public ArrayList<String> codeList() {
		return codeList;
	}

	public void addCode(String countryCode) {
		codeList.add(countryCode);
	}

	public ArrayList<String> fullList() {
		return fullList;
	}

	public void addFull(String countryFull) {
		fullList.add(countryFull);
	}

	public void add(String dialCode, String name, String iso) {
		codeList.add(dialCode);
		nameList.add(name);
		isoList.add(iso);
		String val = name + " (+" + dialCode + ")";
		fullList.add(val);
	}

	/**
	 * Returns the index of the first matching dial code, or -1 when none match, so the result can
	 * index the other lists only when it is non-negative.
	 */
	public int findCode(String code) {
		int pos = -1;
		int count = codeList.size();
		for (int i = 0; i < count; i++) {
			if (codeList.get(i).equals(code)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Loops over codeList's size but reads fullList, so it needs fullList to be at least as long
	 * as codeList. Matching is case-insensitive on the display text: "fra" matches "France (+33)".
	 * An empty filter returns every entry.
	 */
	public ArrayList<String> filter(String filterText) {
		ArrayList<String> newList = new ArrayList<String>();
		int count = codeList.size();
		for (int i = 0; i < count; i++) {
			String item = fullList.get(i);
			if (item.toLowerCase().contains(filterText.toLowerCase())) {
				newList.add(item);
			}
		}
		return newList;
	}

	/**
	 * Returns the dial code at the same index as the first matching ISO value; with no match it
	 * returns CountrySelector.Default_Country_Code instead of null.
	 */
	public String findCodeByIso(String iso) {
		int count = isoList.size();
		for (int i = 0; i < count; i++) {
			if (isoList.get(i).equals(iso)) {
				return codeList.get(i);
			}
		}
		return CountrySelector.Default_Country_Code;
	}
}
