/*
 * TextView that switches to the medium typeface from ViewUtils in every constructor, so labels
 * inflated from XML and labels built in code share the same font.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.draviria.utils.ViewUtils;

public class MediumFontTextView extends TextView {

    public MediumFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    public MediumFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public MediumFontTextView(Context context) {
        super(context);
        setType(context);
    }

    private void setType(Context context) {
        this.setTypeface(ViewUtils.getMediumTypeface());
    }
}
