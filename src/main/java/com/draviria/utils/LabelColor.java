/*
 * Maps one-based label color indexes 1 to 32 onto a fixed table of color ints, and builds one
 * KiwiLabel for each index.
 */
package com.draviria.utils;

import com.draviria.event.KiwiLabel;

import java.util.ArrayList;

public class LabelColor {
	/**
	 * Matches the 32 entries of kLabelColors; a larger value would let labelColor read past the
	 * end of the array.
	 */
	private static final int kLabelColorsCount = 32;
	private static final int kLabelInvalidColor = 0;
	public static final int kLabelFirstIndex = 1;

	private static final int[] kLabelColors = 
	{
		0xfffbcdcd,0xfffee2bb,0xffffffe3,0xffe4e6b7,
		0xffdef9da,0xffc1f0ea,0xffd8d7e7,0xfff7e4f8,
		0xfff39893,0xffe9c49a,0xfffbf489,0xffd9eaa4,
		0xff89e6c7,0xff97cbd6,0xffc2c9f5,0xffeca5c3,
		0xffd09a9a,0xfff19c59,0xffe8d380,0xffbdd07f,
		0xff8ad7c3,0xffa1c1e8,0xffbab2d9,0xffe1e1e1,
		0xffd0635e,0xffda8954,0xffccb37a,0xff96e093,
		0xff94c494,0xff78a8cc,0xffc7a0d5,0xffb8b8b8
	};

	public static int labelColor(int index)
	{
		// out-of-range indexes fall back to the second color
		if(index < kLabelFirstIndex | index > kLabelColorsCount)
		{
			return kLabelColors[kLabelFirstIndex];
		}
		// Shifts the one-based index to a zero-based one: 1 reads kLabelColors[0] and 32 reads
		// kLabelColors[31].
		return kLabelColors[index - 1];
	}
	
	public static ArrayList<KiwiLabel> getLabelColors() {
		ArrayList<KiwiLabel> res = new ArrayList<KiwiLabel>();
		// The inclusive bound yields 32 labels, one for each table entry.
		for (int i = kLabelFirstIndex; i <= kLabelColorsCount; i++) {
			KiwiLabel item = new KiwiLabel();
			// Stores the one-based index 1 to 32 that labelColor expects.
			item.setColorIndex(i);
			res.add(item);
		}
		
		return res;
	}
}
