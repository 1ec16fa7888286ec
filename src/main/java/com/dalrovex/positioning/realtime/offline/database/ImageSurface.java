/*
 * Holds one decoded pixel grid with its placement and value range, and turns a metric x/y position
 * into a value by nearest-cell lookup; byteSize reports four bytes per stored pixel.
 */
package com.dalrovex.positioning.realtime.offline.database;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class ImageSurface implements ISurface
{
	private final static Logger logger = LoggerFactory.getLogger(ImageSurface.class);

	private double offsetX;
	private double offsetY;
	private double minValue;
	private double maxValue;
	private double interval;
	private int width;
	private int height;
	private int[] pixels;
	
	public ImageSurface(int[] pixels, int w, int h, double offsetX, double offsetY, double interval, double minValue, double maxValue)
	{
		this.pixels = pixels;
		width = w;
		height = h;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.interval = interval;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public double valueAt(double x, double y)
	{
		// Rounds to the nearest cell: with offsetX 10 and interval 0.5, x = 11.2 gives 2.4, so
		// column 2.
		int xx = (int)Math.round((x - offsetX) / interval);
		int yy = (int)Math.round((y - offsetY) / interval);
		
		if(xx >= width || xx < 0 || yy >= height || yy < 0)
			return minValue;
		
		int pixel = pixels[yy * width + xx];
		// Only the low 8 bits are used, scaled linearly so 0 yields minValue and 255 yields
		// maxValue.
		int a = (pixel & 0xff);
		
		return (a / 255.0) * (maxValue - minValue) + minValue;
	}

	@Override
	public int byteSize() {
		return this.pixels.length * 4;
	}
}
