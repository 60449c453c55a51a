/*
 * Button that switches to the medium typeface from ViewUtils in every constructor, so buttons
 * inflated from XML and buttons built in code share the same font.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.draviria.utils.ViewUtils;

public class MediumFontButton extends Button {

    public MediumFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    public MediumFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public MediumFontButton(Context context) {
        super(context);
        setType(context);
    }

    private void setType(Context context) {
        this.setTypeface(ViewUtils.getMediumTypeface());
    }
}
