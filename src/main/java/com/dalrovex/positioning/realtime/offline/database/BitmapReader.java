/*
 * Decodes a surface image stream into an ImageSurface through one shared instance. The stream is
 * decoded into a mutable bitmap, reusing a caller-supplied bitmap when it is large enough. The
 * top-left width×height pixels are then copied into an int array, together with the surface's
 * offsets, interval and value range.
 */
package com.dalrovex.positioning.realtime.offline.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes surface images into ImageSurfaces.
 */
class BitmapReader {
	private static final BitmapReader instance = new BitmapReader();

	static BitmapReader getBitmapReader() {
		return instance;
	}

	/**
	 * A mutable bitmap that createSurface may decode into, to spare allocations.
	 */
	Object getReusableBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	ImageSurface createSurface(InputStream in, double offsetX, double offsetY, double interval, int width, int height,
			double minValue, double maxValue, Object reusableBitmap) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap reusable = (Bitmap) reusableBitmap;
		// The reusable bitmap is offered only when it is at least width×height; otherwise decoding
		// allocates a new bitmap.
		if (reusable != null && reusable.getWidth() >= width && reusable.getHeight() >= height) {
			options.inBitmap = reusable;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		// A larger image is accepted and cropped, but a smaller or undecodable one fails here with
		// an IOException instead of failing inside getPixels.
		if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height) {
			throw new IOException("Cannot decode a " + width + "x" + height + " surface");
		}
		int[] pixels = new int[width * height];
		// With a stride equal to width, the pixel at (x, y) lands at index y*width + x.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return new ImageSurface(pixels, width, height, offsetX, offsetY, interval, minValue, maxValue);
	}
}
