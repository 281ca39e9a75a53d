/*
 * Pairs a URL string with a target string; both default to null.
 */
package com.norrizo.atc43cjc;

public class TLink {

	String url = null;
	String target = null;

	public TLink() {
	}

	public TLink(String in_url, String in_target) {
		url = in_url;
		target = in_target;
	}
}
