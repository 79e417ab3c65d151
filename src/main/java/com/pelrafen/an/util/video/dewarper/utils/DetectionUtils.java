/*
 * Decides from one frame whether all four corners are dark and the centre is lighter than them,
 * and estimates a scale factor from where the dark margins end. Every measurement goes through
 * calculateMiddleColor, which averages a region given as fractions of the image size and returns
 * that average with halved brightness. detectDewarpScale scans strips inwards from the left and
 * top edges until one is lighter than a limit derived from the bottom-right corner.
 */
package com.pelrafen.an.util.video.dewarper.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DetectionUtils {
	/**
	 * Strip thickness as a fraction of the image; scans cover up to half the image, so at most
	 * about 100 strips per direction.
	 */
	private static final float detectorStep = 0.005f;
	private static final float cornerSize = .1f;

	/**
	 * Zone is left, top, right, bottom in 0..1 fractions of the image; returns 0, whose brightness
	 * is 0, for a null or recycled image, an empty zone or any exception.
	 */
	private static int calculateMiddleColor(Bitmap image, RectF zone) {
		if (image == null || image.isRecycled() || zone.width() == 0 || zone.height() == 0)
			return 0;
		int midColor = 0;
		try {
			int w = image.getWidth();
			int h = image.getHeight();
			if (w == 0 || h == 0)
				return 0; // avoid / by zero later
			Rect crop = new Rect(
					Math.round(w * zone.left),
					Math.round(h * zone.top),
					Math.round(w * zone.right),
					Math.round(h * zone.bottom)
			);
			int step = Math.max(crop.width() / 320, 1); // sample at most about 320 pixels per row
			int r = 0, g = 0, b = 0;
			for (int y = crop.top; y < crop.bottom; y += step) {
				for (int x = crop.left; x < crop.right; x += step) {
					int c = image.getPixel(x, y);
					r += Color.red(c);
					g += Color.green(c);
					b += Color.blue(c);
				}
			}
			// If the crop rounds to zero pixels this is 0, and the integer division throws an
			// ArithmeticException that is caught below, returning 0.
			int pixels = crop.width() * crop.height() / step / step;
			r /= pixels;
			g /= pixels;
			b /= pixels;
			float[] hsv = new float[3];
			Color.RGBToHSV(r, g, b, hsv);
			hsv[1] = hsv[1] > .07 ? .999f : hsv[1]; // saturate any noticeable chromaticity
			hsv[2] /= 2; // halve the brightness
			midColor = Color.HSVToColor(hsv);
		} catch (Exception e) {
			Timber.e(e, "onError in calculateMiddleColor");
		}
		return midColor;

	}


	public static boolean detectDewarp(Bitmap image) {
		if (image == null)
			return false;
		List<Integer> corners = new ArrayList<>();
		corners.add(calculateMiddleColor(image, new RectF(0, 0, cornerSize, cornerSize)));// top left
		corners.add(calculateMiddleColor(image, new RectF(1 - cornerSize, 0, 1, cornerSize)));// top right
		corners.add(calculateMiddleColor(image, new RectF(0, 1 - cornerSize, cornerSize, 1)));// bottom left
		corners.add(calculateMiddleColor(image, new RectF(1 - cornerSize, 1 - cornerSize, 1, 1)));// bottom right
		for (int color : corners) {
			// Brightness here is already halved, so a corner whose averaged HSV value exceeds 0.4
			// makes the result false.
			if (isColorLighterThen(color, .2f)) {
				return false;
			}
		}

		int middleColor = calculateMiddleColor(image, new RectF(.3f, .3f, .7f, .7f));
		// min under this comparator yields the corner with the lowest brightness, so the result is
		// true only when the centre is lighter than the darkest corner.
		int lightestCornerColor = Stream.of(corners).min((o1, o2) ->
						Float.compare(getColorBrithness(o1), getColorBrithness(o2)))
				.get();

		return isColorLighterThen(middleColor, getColorBrithness(lightestCornerColor));

	}

	/**
	 * Returns 1 unless both scans find a lighter strip and the image is not taller than wide; the
	 * image must be non-null because its size is read directly.
	 */
	public static float detectDewarpScale(Bitmap image) {
		int corner = calculateMiddleColor(image, new RectF(1 - cornerSize, 1 - cornerSize, 1, 1));// bottom right
		float blackLimit = Math.max(getColorBrithness(corner), 0f) + .2f;
		blackLimit = Math.min(.5f, blackLimit);
		boolean horizontalEdgesFound = false;
		float x = 0;
		float detectorSize = detectorStep;
		outer:
		for (x = 0; x < .5f; x += detectorSize) {
			int strip = calculateMiddleColor(image, new RectF(x, .3f, x + detectorSize, .7f));
			if (isColorLighterThen(strip, blackLimit)) {
				horizontalEdgesFound = true;
				break outer;
			}
		}
		boolean verticalEdgesFound = false;
		float y = 0;
		outer:
		for (y = 0; y < .5f; y += detectorSize) {
			int strip = calculateMiddleColor(image, new RectF(.3f, y, .7f, y + detectorSize));
			if (isColorLighterThen(strip, blackLimit)) {
				verticalEdgesFound = true;
				break outer;
			}
		}
		float floatScale = 1f;
		float imageAspectRatio = (float) image.getHeight() / image.getWidth();
		if (horizontalEdgesFound && verticalEdgesFound && !(imageAspectRatio > 1)) {
			// Example: a top scan stopping at y = 0.1 gives 0.9; with y = 0, a ratio of 0.75 and x
			// = 0.125 gives (2 - 0.75 - 0.125) * 1.1 ≈ 1.24.
			floatScale = ((y > 0) ? 1 - y : (2 - imageAspectRatio - x) * 1.1f);
		}

		return floatScale;
	}


	private static boolean isColorLighterThen(int color, float value) {
		return getColorBrithness(color) > value;
	}

	private static float getColorBrithness(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv[2];
	}

}
