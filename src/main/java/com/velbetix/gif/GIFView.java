/*
 * View that decodes a GIF with android.graphics.Movie and redraws itself continuously. It picks
 * each frame from the time elapsed since the first draw. After finished() it stops asking for
 * redraws and keeps the last frame drawn.
 */
package com.velbetix.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A View that plays an animated GIF in a loop until finished() is called.
 */
public class GIFView extends View {

	private final Movie movie;
	private long startTime = 0;
	private boolean finished = false;

	public GIFView(Context context, InputStream in) {
		super(context);
		// the decoder needs mark and reset
		movie = Movie.decodeStream(in.markSupported() ? in : new BufferedInputStream(in, 64 * 1024));
		// Movie drawing needs a software canvas, so hardware acceleration is turned off for this
		// view.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A stream that could not be decoded leaves movie null, and the view then measures and
		// draws like an empty View.
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		// The first draw fixes the start, so playback begins at frame 0 when the view first
		// appears.
		if (startTime == 0) {
			startTime = now;
		}
		int duration = movie.duration();
		// Taking the time modulo the duration loops the animation: 2500 ms after the start, a 1000
		// ms GIF shows time 500. A duration of 0 stays on the first frame.
		movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
		movie.draw(canvas, 0, 0);
		// Calling invalidate from onDraw requests the next frame right away, which keeps the
		// animation running.
		if (!finished) {
			invalidate();
		}
	}

	public void finished() {
		finished = true;
	}
}
