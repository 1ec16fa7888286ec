package com.dalrovex.positioning.realtime.offline.database;

import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds on to meta data about a stored surface.
 */
public class SurfaceMetaData
{
	private final static Logger logger = LoggerFactory.getLogger(SurfaceMetaData.class);

	//The loaded surface, or null if it isn't loaded
	ImageSurface surface;
	
	//If true, the surface is currently being loaded asynchronously.
	volatile boolean loading;

	//Tells which request id that last used this surface.
	int lastUsed;
	
	//Nearby surfaces, used for including multiple surfaces for better interpolation around edges.
	List<SurfaceMetaData> nearbySurfaces;

	/**
	 * Offsets and interval share the units of the database width and height; width and height here
	 * count pixels.
	 */
	double offsetX;
	double offsetY;
	int width;
	int height;

	double minValue;
	double maxValue;
	double interval;

	String filename;
	String filePath;
	
	SurfaceKey key;
	final SurfaceIndex surfaceIndex;

	/**
	 * Surface meta data, describes a surface along with its cached volatile state
	 */
	SurfaceMetaData(JSONObject json, SurfaceKey key, MovinMap map, SurfaceIndex surfaceIndex) throws JSONException 
	{		
		nearbySurfaces = new ArrayList<SurfaceMetaData>();
		filename = json.getString("fileName");
		offsetX = json.getDouble("offsetX");
		offsetY = json.getDouble("offsetY");
		minValue = json.getDouble("minValue");
		maxValue = json.getDouble("maxValue");
		interval = json.getDouble("interval");
		width = json.getInt("width");
		height = json.getInt("height");

		// The path is resolved once here and later read by a loader thread.
		File file = new File(FileNameFactory.getInstance().getPositioningDatabaseFolderPath(map), filename);
		filePath = file.getAbsolutePath();

		this.key = key;
		this.surfaceIndex = surfaceIndex;
	}

	/**
	 * Fetches the ImageSurface for the meta data. The getter always returns information about the latest request.
	 * Returns null if the image isn't locally available, and starts loading it in a thread pool.
	 */
	final ImageSurface requestSurface(int tick) 
	{
		// Recorded even when already loaded, so eviction sees this surface as recently used.
		this.lastUsed = tick;

		// Fast path without taking the lock.
		if (surface != null)
			return surface;

		synchronized(this)
		{
			// At most one pending load per surface; a full queue leaves loading false so the next
			// request tries again.
			if(!this.loading)
			{
				this.loading = BitmapLoader.getInstance().enqueue(this); 
			}
		}
		return null;
	}
	
	//Get the cached image surface
	public ImageSurface getImageSurface()
	{
		return surface;
	}

	/**
	 * Used internally by the threadpool to set the surface.
	 */
	final void setImageSurface(ImageSurface newSurface) 
	{
		//The two locks are never held at the same time
		synchronized(this) 
		{
			// Runs on a consumer thread.
			this.surface = newSurface;
			this.loading = false;
		}

		synchronized(surfaceIndex) 
		{
			// A null surface clears loading but adds nothing to the cache.
			if(newSurface == null) 
				return;

			// Update the cache bytes, and store the image surface in the cache.
			surfaceIndex.cachedBytes += byteSize();

			//While we allocated too much memory, free up the least recently used surface.
			while (surfaceIndex.cachedBytes > SurfaceIndex.maxCacheBytes) 
			{
				// Scans for the smallest lastUsed. This surface is not in the list yet, so its own
				// insert never evicts it. e.g. 1000x1000 surfaces take 4,000,000 bytes each; eight
				// fit in 33,554,432 and a ninth evicts one.
				SurfaceMetaData leastRecent = null;
				for (SurfaceMetaData cached : surfaceIndex.cachedSurfaces) 
				{
					if (leastRecent == null || cached.lastUsed < leastRecent.lastUsed)
						leastRecent = cached;
				}

				//If nothing was found, the current surface has the lowest precedence and is too big to store.
				if(leastRecent == null)
				{
					SurfaceIndex.logger.error("Warning: a single positioning surface ({}) is bigger than the max surface cache ({})", byteSize(), SurfaceIndex.maxCacheBytes);
					break;
				}

				surfaceIndex.cachedBytes -= leastRecent.byteSize();
				
				// Dropping the reference means the next request reloads it from disk, since
				// loading is already false.
				if (leastRecent.surface != null) 
					leastRecent.surface = null;

				surfaceIndex.cachedSurfaces.remove(leastRecent);
			}
			
			// Added even when it alone exceeds the limit, so cachedBytes can stay above
			// maxCacheBytes.
			surfaceIndex.cachedSurfaces.add(this);
		}
	}

	/**
	 * Prunes the nearbySurfaces list so that it doesn't get longer than 30 surfaces. The
	 * surfaces covering the largest area are kept.
	 */
	final void pruneNearby() 
	{
		// Lists within the limit keep their order.
		if(nearbySurfaces.size() <= SurfaceIndex.maxNearby) 
			return;
		
		logger.debug("Pruning {} surfaces ({} <= {})", nearbySurfaces.size() - SurfaceIndex.maxNearby, nearbySurfaces.size(), SurfaceIndex.maxNearby);
		
		//Sort by covered area, largest first
		Collections.sort(nearbySurfaces, new Comparator<Object>()
		{
		    @Override
		    public int compare(Object obj1, Object obj2)
		    {
		    	SurfaceMetaData first = (SurfaceMetaData)obj1;
		    	SurfaceMetaData second = (SurfaceMetaData)obj2;
		    	// Area is pixels times interval on each side.
		    	double firstArea = first.width * first.interval * (first.height * first.interval);
		    	double secondArea = second.width * second.interval * (second.height * second.interval);
		    	// The swapped signs give a descending sort, largest area first.
		    	if(firstArea < secondArea)
		    		return 1;
		    	else if(firstArea > secondArea)
		    		return -1;
		    	else
		    		return 0;
		    }
		});

		//Prune it down to the max number of allowed nearby surfaces
		for(int i = nearbySurfaces.size() - 1; i >= SurfaceIndex.maxNearby; i--)
			nearbySurfaces.remove(i);
	}

	//The size in bytes of the associated ImageSurface, 4 bytes per pixel
	private int byteSize()
	{
		// e.g. 250x200 pixels is 200,000 bytes.
		return this.width * this.height * 4;
	}
}
