package com.draviria.view;

/**
 * One row of ButtonAlert: the text shown, the key handed back when it is chosen, and the text
 * colour of the row.
 */
public class ButtonAlertInfo {

	private String text;

	private int key;

	private int style;

	/**
	 * All three are stored as given. The key goes back through OnAlertSelectId when the row is
	 * chosen.
	 */
	public ButtonAlertInfo(String text, int key, int style) {
		this.text = text;
		this.key = key;
		this.style = style;
	}

	public String getText() {
		return text;
	}

	public int getKey() {
		return key;
	}

	/** The text colour of the row. */
	public int getStyle() {
		return style;
	}
}
