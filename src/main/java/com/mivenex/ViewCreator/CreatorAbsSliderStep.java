package com.mivenex.ViewCreator;

import android.widget.SeekBar;

/**
 * Slider whose thumb snaps to multiples of "step"; everything else is the plain slider.
 */
public class CreatorAbsSliderStep extends CreatorAbsSlider {

	{
		final SeekBar.OnSeekBarChangeListener free = listener;
		listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int step = _node.getInt("step");
				if (step > 1 && progress % step != 0) {
					// Re-enters with the snapped value, which then goes to the plain slider.
					seekBar.setProgress(Math.min(seekBar.getMax(), Math.round((float) progress / step) * step));
					return;
				}
				free.onProgressChanged(seekBar, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				free.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				free.onStopTrackingTouch(seekBar);
			}
		};
	}
}
