package com.dalrovex.positioning.realtime.offline.database;

import android.util.Log;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide loader with one bounded queue of pending surfaces, served by four consumer threads
 * that each hold their own reusable bitmap.
 */
public class BitmapLoader {
	private final static Logger logger = LoggerFactory.getLogger(BitmapLoader.class);
	private static BitmapLoader instance = null;
	private static final Object instanceLock = new Object();
	
	private List<BitmapConsumer> consumers;
	private ArrayBlockingQueue<SurfaceMetaData> dataQueue;
	
	private BitmapLoader()
	{
		consumers = new ArrayList<BitmapConsumer>();
		// Bounded at 500, so enqueue fails at once instead of blocking; the caller's surface then
		// stays not loading and is offered again on its next request.
		dataQueue = new ArrayBlockingQueue<SurfaceMetaData>(500);
		
		//Create the consumer threads
		for(int i = 0; i < 4; i++)
		{
			BitmapConsumer consumer = new BitmapConsumer(this);
			consumers.add(consumer);
			new Thread(consumer).start();
		}
	}
	
	public static BitmapLoader getInstance()
	{
		if(instance == null)
		{
			synchronized (instanceLock)
			{
				if(instance == null)
					instance = new BitmapLoader();
			}
		}
		return instance;
	}
	
	//Enqueues a bitmap to be loaded asynchronously. Returns false if the queue is full and the operation failed as a result.
	final synchronized boolean enqueue(SurfaceMetaData entry)
	{
		return dataQueue.offer(entry);
	}
	
	//A consumer thread that pulls surfaces awaiting loading from the shared queue
	private final class BitmapConsumer implements Runnable
	{
		private BitmapLoader loader;
		private Object reusableBitmap;
		
		BitmapConsumer(BitmapLoader loader)
		{
			this.loader = loader;
			// Each consumer owns its 1000x1000 reusable bitmap, so decodes on different threads
			// never share one.
			reusableBitmap = BitmapReader.getBitmapReader().getReusableBitmap(1000, 1000);
		}

		@Override
		public final void run()
		{
			// dataQueue is only assigned in the constructor, so consumers loop for the life of the
			// process.
			while(loader.dataQueue != null)
			{
				try
				{
					//Take in another entry (or keep waiting for one)
					SurfaceMetaData entry = loader.dataQueue.poll(30, TimeUnit.SECONDS);
					
					//If it returned null, we keep waiting
					if(entry == null)
						continue;
					
					//Access the file for reading
					File f = new File(entry.filePath);
					
					//Open up the file stream
					FileInputStream fss = new FileInputStream(f);
					
					//Read the bitmap into an image surface
					ImageSurface surface = BitmapReader.getBitmapReader().createSurface(fss, entry.offsetX, entry.offsetY, entry.interval, entry.width, entry.height, entry.minValue, entry.maxValue, reusableBitmap);
					
					// This clears the entry's loading flag and counts its bytes against the shared
					// surface cache.
					entry.setImageSurface(surface);
					
					//Close our file stream
					fss.close();
				}
				catch(Exception e)
				{
					logger.info("Exception in BitmapConsumer: {}", e.getLocalizedMessage());
					logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
				}
			}
		}
	}
}
