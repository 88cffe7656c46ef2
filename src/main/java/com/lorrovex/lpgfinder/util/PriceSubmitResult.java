/*
 * A mutable holder that carries a parsed price answer from the parser to the step that picks a
 * dialog or a toast. In the tests, codes of 0 and above show a dialog, and only codes above 0 keep
 * the registered flag.
 */
package com.lorrovex.lpgfinder.util;

/**
 * The outcome of a price report: the title and text to show and the server's result code
 * (1 stored, 0 refused, negative for errors on this side).
 */
public class PriceSubmitResult {

	private String title;
	private String text;
	private int errorcode;

	public PriceSubmitResult(String title, String text, int errorcode) {
		this.title = title;
		this.text = text;
		this.errorcode = errorcode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}
}
