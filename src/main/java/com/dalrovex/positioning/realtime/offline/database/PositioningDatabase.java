package com.dalrovex.positioning.realtime.offline.database;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.geojson.GeoJSON;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoUtility;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares the server's database version with the local manifest, downloads and unzips the archive
 * when they differ, then builds the surface index. Results arrive through receivedResponse and
 * receivedException.
 */
public class PositioningDatabase implements APIRequestDelegate
{
	private static final Logger logger = LoggerFactory.getLogger(PositioningDatabase.class);
	
	private MovinMap map;
	private SuccessListener listener;
	private GeoLatLng topLeft;
	private GeoLatLng bottomRight;
	private double width;
	private double height;
	private SurfaceIndex surfaceIndex;
	private List<Double> floors;
	private boolean initializing;
	private boolean initialized;
	private APIRequest databaseRequest;
	private APIRequest manifestRequest;
	
	public PositioningDatabase(MovinMap map)
	{
		this.map = map;
	}
	
	//Checks if a new version of the database has been published (or if one exists locally).
	public void initialize(SuccessListener listener)
	{
		//Ensure that we don't initialize multiple times
		if(initialized)
		{
			// A listener passed after initialization finished is answered at once.
			if(listener != null)
				listener.onResult(true, null);
			
			return;
		}
		else if(initializing)
		{
			// A second caller during a run gets no callback; only the first listener hears the
			// result.
			logger.warn("Initialization already running");
			return;
		}
		
		// Kept until the run ends; the failure paths clear it.
		this.listener = listener;
		initializing = true;
		
		manifestRequest = new APIRequest(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_POSITIONING), this);
		
		//Fetch the URL and local path
		String databaseVersionUrl = UrlFactory.getPositioningDatabaseVersionUrl(map);
		String databaseVersionPath = FileNameFactory.getInstance().getPositioningDatabaseVersionFilePath(map);
		
		//Perform the (cached) API request for fetching the positioning database version
		manifestRequest.request(databaseVersionUrl, databaseVersionPath, null);
	}
	
	public List<Double> getFloors()
	{
		return floors;
	}
	
	/**
	 * Flat approximation from the top-left corner: x metres east, y metres south. e.g. y =
	 * 6378.137 gives 0.001 rad, about 0.0573 degrees less latitude. Needs the manifest loaded so
	 * topLeft is set.
	 */
	public GeoLatLng getCoordinate(double x, double y)
	{
		GeoLatLng topLeftPoint = topLeft;
		// WGS84 equatorial radius.
		double earthRadiusMeters = 6378137;
		double currentLatitude=(topLeftPoint.lat*Math.PI)/180.0;
		// A degree of longitude shrinks with cos(latitude), so the same x spans more longitude
		// away from the equator.
		double newLongitude=topLeftPoint.lng+(x/(earthRadiusMeters*Math.cos(currentLatitude)))*(180.0/Math.PI);
		double newLatitude=topLeftPoint.lat+(-y/earthRadiusMeters)*(180.0/Math.PI);
		
		return new GeoLatLng(newLatitude, newLongitude);
	}

	public double getWidth() 
	{
		return width;
	}

	public double getHeight() 
	{
		return height;
	}

	public boolean isBeaconKnown(BeaconIdentifier beaconIdentifier) 
	{
		// Valid only after loadManifest has built surfaceIndex.
		return surfaceIndex.knownBeacons.contains(beaconIdentifier);
	}

	/**
	 * Returns null when no surface exists for this beacon, type and floor.
	 */
	public SurfaceMetaData getSurface(BeaconIdentifier targetID, SurfaceType type, double level1Index) 
	{
		SurfaceIndex index = this.surfaceIndex;
		SurfaceKey key = new SurfaceKey(targetID, type, level1Index);
		SurfaceMetaData surface = index.surfacesByKey.get(key);
		
		//Mark the surface and its nearby surfaces as used, starting to load them if needed
		if(surface != null)
		{
			// Each request takes a fresh tick; higher ticks count as more recently used when
			// setImageSurface evicts.
			surface.requestSurface(++index.useCounter);
			for(SurfaceMetaData nearby : surface.nearbySurfaces)
				nearby.requestSurface(++index.useCounter);
		}
		return surface;
	}
	
	@Override
	public boolean receivedResponse(Object response, boolean cached, APIRequest request, Object requestData)
	{
		//If this was the request for the manifest...
		if(request == manifestRequest)
		{
			//The response will be the version of the positioning database (a number)
			long serverVersion = ((Number)response).longValue();
			
			//Get the local manifest
			JSONObject localManifest = null;
			// A missing or unreadable manifest is treated as no local database and triggers a full
			// download.
			try
			{
				//Try to read the local manifest
				localManifest = readLocalManifest();
			}
			catch(Exception e)
			{
				logger.warn("Error getting local manifest: {}", e.getLocalizedMessage());
			}
			
			//If it doesn't exist locally, we download the database
			if(localManifest == null)
			{
				downloadDatabase();
				return true;
			}
			
			//Otherwise, get the version of the local database
			long localVersion = localManifest.optLong("version");
			// optLong yields 0 when version is absent, so such a manifest only matches a server
			// version of 0.
			if(localVersion != serverVersion)
			{
				//If the versions differ, we download a new version of the database
				logger.debug("A new positioning database is available, downloading a new database.");
				downloadDatabase();
				return true;
			}
			else
			{
				//Otherwise, we keep the local database, but we initialize from its data
				try {
					// Same version: reuse the files already on disk and rebuild only the in-memory
					// index.
					loadManifest(localManifest);
				}
				catch(JSONException e)
				{
					logger.error("JSONException: {}", e.getLocalizedMessage());
					logger.debug("Stacktrace: {}", Log.getStackTraceString(e));

					// Resets state so a later initialize call starts over.
					if(listener != null)
						listener.onResult(false, e);
					initializing = false;
					listener = null;
				}
			}
			return true;
		}
		else if(request == databaseRequest)
		{
			try
			{
				// RAW_DATA makes the response the archive's InputStream.
				InputStream stream = (InputStream)response;
				
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(stream));
	            ZipEntry ze;
	            byte[] buffer = new byte[8192];
	            int len;
	            
	            //Get the target folder to use for the positioning files
	            String folder = FileNameFactory.getInstance().getPositioningDatabaseFolderPath(map);
	            // The trailing separator stops a sibling folder sharing the prefix (".../db2"
	            // against ".../db") from passing the startsWith check.
	            String canonicalFolder = new File(folder).getCanonicalPath() + File.separator;
	            
	            while ((ze = zis.getNextEntry()) != null)
	            {
	                String filename = ze.getName();

	                File output = new File(folder, filename);
	                
	                //Skip entries that would end up outside the target folder
	                if(!output.getCanonicalPath().startsWith(canonicalFolder))
	                {
	                    zis.closeEntry();
	                    continue;
	                }
	                
	                String absolute = output.getAbsolutePath();
	                // Only the target folder itself is created beforehand, so an entry whose
	                // parent folder is missing makes this throw and fails the whole extraction.
	                FileOutputStream fout = new FileOutputStream(absolute);

	                while ((len = zis.read(buffer)) != -1)
	                {
	                    fout.write(buffer, 0, len);
	                }

	                fout.close();
	                zis.closeEntry();
	            }

	            zis.close();
	            
	            logger.debug("Successfully extracted the ZIP archive");
	            
	            // The manifest must be among the extracted files; loading it completes
	            // initialization.
	            loadManifest(readLocalManifest());
	            
	            return true;
			}
			catch(Exception e)
			{
				logger.error("Error processing download database: {}", e.getLocalizedMessage());
				logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
				
				// Resets state so a later initialize call starts over.
				if(listener != null)
					listener.onResult(false, e);
				
				initializing = false;
				listener = null;
				return false;
			}
		}
		// Responses to any other request are not handled.
		return false;
	}

	@Override
	public void receivedException(APIRequestException e, APIRequest request, Object requestData) {
		// Resets state so a later initialize call starts over.
		if(listener != null)
			listener.onResult(false, e);
		listener = null;
		initializing = false;
	}
	
	/**
	 * Throws when the manifest is absent or not valid JSON; never returns null.
	 */
	private JSONObject readLocalManifest() throws Exception
	{
		//Find the local path to the database manifest
		String path = FileNameFactory.getInstance().getPositioningDatabaseManifestFilePath(map);
		
		//Validate that data exists locally
		File f = new File(path);
	
		//Checks that the manifest exists locally
		if(!f.exists())
		{
			logger.debug("Manifest does not (yet) exist in local storage at path {}", path);
			throw new Exception("Manifest does not (yet) exist in local storage at path " + path);
		}
		
		try
		{
			//Open up a reader that reads the JSON from the file
			FileInputStream fs = new FileInputStream(f);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fs));
	
			//Read the entire JSON from the file into a StringBuilder
			String line;
			StringBuilder builder = new StringBuilder();
			// Joining lines without separators is fine for JSON, whose strings cannot hold raw
			// line breaks.
			while((line = reader.readLine()) != null)
			{
				builder.append(line);
			}
	
			//Close the reader
			reader.close();
	
			//Convert the string builder into a JSONObject
			return new JSONObject(builder.toString());
		}
		catch(Exception e)
		{
			logger.error("Error getting manifest file: {}", e.getLocalizedMessage());
			throw e;
		}
	}
	
	//Downloads the database for the current building
	private void downloadDatabase()
	{
		//Delete the old database folder and recreate it
		String folderPath = FileNameFactory.getInstance().getPositioningDatabaseFolderPath(map);
		File folder = new File(folderPath);
		// Old files go first so surfaces from an earlier version never mix with the new archive.
		if(folder.exists())
			deleteRecursively(folder);
		folder.mkdirs();
	
		//Get the url for downloading the ZIP archive
		String resourceUrl = UrlFactory.getPositioningDatabaseUrl(map);
	
		databaseRequest = new APIRequest(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_POSITIONING), this, APIRequest.ResponseType.RAW_DATA);
		
		databaseRequest.request(resourceUrl, null, null);
	}
	
	//Recursively clear the given folder
	private void deleteRecursively(File folder)
	{
		for(File f : folder.listFiles())
		{
			if(f.isFile())
				f.delete();
			else if(f.isDirectory())
				deleteRecursively(f);
		}
		// Children are removed first because File.delete only removes empty directories.
		folder.delete();
	}
	
	//Loads up a manifest into this database
	private void loadManifest(JSONObject manifest) throws JSONException
	{
		//Parse out the floors
		JSONArray floors = manifest.getJSONArray("floors");
		this.floors = new ArrayList<Double>();
		for(int i = 0; i < floors.length(); i++)
		{
			double value = floors.getDouble(i);
			this.floors.add(value);
		}
	
		//Parse out the top left and bottom right latlng
		JSONArray bounds = manifest.getJSONArray("bounds");
		GeoLatLng first = GeoJSON.parsePoint(bounds.getJSONArray(0));
		GeoLatLng second = GeoJSON.parsePoint(bounds.getJSONArray(1));
		// Normalises corners whatever order bounds lists them in: top-left takes the larger
		// latitude and the smaller longitude.
		topLeft = new GeoLatLng(Math.max(first.lat, second.lat), Math.min(first.lng, second.lng));
		bottomRight = new GeoLatLng(Math.min(first.lat, second.lat), Math.max(first.lng, second.lng));
	
		// Width and height in metres along the top and left edges.
		width =  GeoUtility.calculateLength(topLeft, new GeoLatLng(topLeft.lat, bottomRight.lng));
		height =  GeoUtility.calculateLength(topLeft, new GeoLatLng(bottomRight.lat, topLeft.lng));
	
		// Must follow width and height, which SurfaceIndex reads through getWidth and getHeight.
		surfaceIndex = new SurfaceIndex(map, manifest, this);
		
		if(listener != null)
			listener.onResult(true, null);
		
		initialized = true;
	}
}
