package com.ralrera.mohmad;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A check box preference whose title may span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(final Context context,
                                    final AttributeSet attrs,
                                    final int defStyleAttr,
                                    final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        }

    public CustomCheckboxPreference(final Context context,
                                    final AttributeSet attrs,
                                    final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        }

    public CustomCheckboxPreference(final Context context,
                                    final AttributeSet attrs) {
        super(context, attrs);
        }

    public CustomCheckboxPreference(final Context context) {
        super(context);
        }

    /**
     * super.onBindViewHolder runs first. The single-line flag on the title is then cleared so the title can wrap.
     * A missing title view is skipped.
     */
    @Override
    public final void onBindViewHolder
        (final android.support.v7.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Enable title text to wrap to more than one line.
        TextView titleView =
                (TextView)holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
            }
        }
}
