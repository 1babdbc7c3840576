/*
 * Shows four bars from 0 to 255, set from the initial colour, and keeps each bar's label and the
 * preview swatch in step with it. OK passes alpha, red, green and blue to the listener before
 * closing; Cancel closes without calling it. Without alpha, the hidden alpha bar stays at 255, so
 * the reported colour is opaque.
 */
package com.landato.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.landato.R;

/**
 * Picks a colour with red, green, blue and, when asked for, alpha bars from 0 to 255.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int a, int r, int g, int b);
	}

	private final OnColorChangedListener listener;
	private final int initialColor;
	private final boolean withAlpha;
	private SeekBar redBar, greenBar, blueBar, alphaBar;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor, boolean withAlpha) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
		this.withAlpha = withAlpha;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_layout);
		redBar = setupBar(R.id.red_bar, R.id.red_text, Color.red(initialColor));
		greenBar = setupBar(R.id.green_bar, R.id.green_text, Color.green(initialColor));
		blueBar = setupBar(R.id.blue_bar, R.id.blue_text, Color.blue(initialColor));
		// without the alpha bar the colour is opaque
		alphaBar = setupBar(R.id.alpha_bar, R.id.alpha_text, withAlpha ? Color.alpha(initialColor) : 255);
		if (!withAlpha) {
			alphaBar.setVisibility(View.GONE);
			findViewById(R.id.alpha_text).setVisibility(View.GONE);
		}
		updatePreview();
		((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the bars at the moment of the click, in the interface's alpha, red, green,
				// blue order.
				listener.colorChanged(alphaBar.getProgress(), redBar.getProgress(), greenBar.getProgress(),
						blueBar.getProgress());
				dismiss();
			}
		});
		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private SeekBar setupBar(int barId, int textId, int value) {
		SeekBar bar = (SeekBar) findViewById(barId);
		final TextView text = (TextView) findViewById(textId);
		// Set before the progress, since a seek bar's default maximum of 100 would clamp a value
		// such as 200.
		bar.setMax(255);
		bar.setProgress(value);
		text.setText(String.valueOf(value));
		// Attached after setProgress, so the starting value doesn't run updatePreview while later
		// bars are still null; onCreate calls it once all four bars exist.
		bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				text.setText(String.valueOf(progress));
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		return bar;
	}

	private void updatePreview() {
		// Bars at alpha 255, red 255, green 0 and blue 0 give opaque red, 0xFFFF0000.
		findViewById(R.id.color_preview).setBackgroundColor(Color.argb(alphaBar.getProgress(), redBar.getProgress(),
				greenBar.getProgress(), blueBar.getProgress()));
	}
}
