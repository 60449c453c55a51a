/*
 * Serializable holder for one label's id, delete permission, colour, name and paint style. The id
 * defaults to -1 and canDelete to true. getStyle fills in FILL the first time it finds no style
 * set.
 */
package com.draviria.bean;

import android.graphics.Paint;

import java.io.Serializable;

public class LabelBean  implements Serializable{
	private static final long serialVersionUID = -8638121160469824526L;

	private boolean canDelete = true;
	
	/**
	 * -1 stays until setId is called.
	 */
	private int id = -1;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	private int mLabelColor;
	
	public int getmLabelColor() {
		return mLabelColor;
	}

	public void setmLabelColor(int mLabelColor) {
		this.mLabelColor = mLabelColor;
	}

	private String label_name;
	
	public LabelBean() {

	}

	public String getLabel_name() {
		return label_name;
	}

	public void setLabel_name(String label_name) {
		this.label_name = label_name;
	}

	private Paint.Style style;

	public Paint.Style getStyle() {
		// A style that was never set, or was set to null, becomes FILL and is stored, so later
		// calls return FILL without checking again.
		if(style == null){
			style = Paint.Style.FILL;
		}
		return style;
	}

	public void setStyle(Paint.Style style) {
		this.style = style;
	}
	
	
}
