/*
 * Subclasses the support-library checkbox preference so that its title can wrap onto several
 * lines; the four constructors only pass their arguments on to the superclass.
 */
package com.valrovan.amjad;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

// -- CheckBoxPreference whose title may span several lines:
public class CustomCheckboxPreference extends CheckBoxPreference {
    
    public CustomCheckboxPreference(Context context) {
        super(context);
    }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds the row first, and the title's line setting is changed afterwards,
        // on every bind of the row.
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no view carrying android.R.id.title is left unchanged.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
