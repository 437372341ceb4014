/*
 * Row layout that tracks a checked flag, exposes it as the checked drawable state for selectors,
 * and colours a child strip light blue while checked.
 */
package com.syvoria.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvoria.almaroma.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable
{
	private boolean checked;

	public CheckableLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
	}

	private static final int[] checkedStateSet = { 
		android.R.attr.state_checked 
	};

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// add the checked state to drawable state
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		// The extra slot reserved above is where mergeDrawableStates places state_checked.
		if(isChecked())
		{
			mergeDrawableStates(drawableState, checkedStateSet);
		}
		return drawableState;
	}

	public void setChecked(boolean status)
	{
		checked = status;
		refreshDrawableState();
		// A descendant with id strip_sel must exist, or the lookup yields null and
		// setBackgroundColor throws; colour 0 clears the strip to transparent.
		TextView strip = (TextView) findViewById(R.id.strip_sel);
		strip.setBackgroundColor(status ? getResources().getColor(R.color.light_blue) : 0);
	}

	@Override
	public void toggle()
	{
		// Toggle the checked status!
		setChecked(!checked);
	}
}
