package com.solvelin.appsupport.components.menu.listener;

import android.widget.SeekBar;

/**
 * SeekBar listener reduced to its progress: every change, by the user or by code, reaches onChanged.
 */
public abstract class OnProgressChangedListener
		implements SeekBar.OnSeekBarChangeListener
{
	public abstract void onChanged(int progress);

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		onChanged(progress);
	}

	/**
	 * Touch start and stop are ignored; subclasses only implement onChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
