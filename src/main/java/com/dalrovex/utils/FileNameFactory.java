package com.dalrovex.utils;

import android.content.Context;
import android.util.Log;

import com.dalrovex.android.utils.AndroidFileNameFactory;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.util.Locale;

public abstract class FileNameFactory {
    // SETUP
    public static Context context;

	private static final Logger logger = LoggerFactory.getLogger(FileNameFactory.class);

	/**
	 * Holds a Class, not an object; getInstance instantiates it reflectively, so it must declare a
	 * constructor taking one String.
	 */
	private static Class implClass = AndroidFileNameFactory.class;
	public static void setInstance(Class implClass) { FileNameFactory.implClass = implClass; }

	protected static String wantedCustomerName;
	protected static FileNameFactory instance;
	public static void setCustomerName(String customerName) {
		FileNameFactory.wantedCustomerName = customerName;
	}

    public static FileNameFactory getInstance() {
        if (FileNameFactory.wantedCustomerName == null) {
            throw new RuntimeException("<no customer given>");
        }

        // The compare ignores case, so switching from "Demo" to "demo" keeps the cached instance
        // with its original spelling.
        if (FileNameFactory.instance == null ||
                !wantedCustomerName.equalsIgnoreCase(FileNameFactory.instance.customerName)) {

            try {
                Constructor ctor = FileNameFactory.implClass.getDeclaredConstructor(String.class);
                FileNameFactory.instance = (FileNameFactory) ctor.newInstance(wantedCustomerName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return instance;
    }

	abstract public String getLocalFolderPathNative();
	abstract public String getCacheFolderPathNative();

	protected String customerName;
	public FileNameFactory(String customerName)  {
		this.customerName = customerName;
	}

	// FOLDERS

    public String getCacheFolderPath() {
    	File movinDir = new File(this.getCacheFolderPathNative(), "movin");
    	return movinDir.getAbsolutePath();
    }

    private String formatCachePath(String fmt, Object... args) {
        String filename = String.format(Locale.ENGLISH, fmt, args);
        File fullDir = new File(getCacheFolderPath(), filename);
        return fullDir.getAbsolutePath();
    }

	private String formatCustomerPath(String fmt, Object... args) {
		if (customerName == null) {
			throw new RuntimeException("<no customer given>");
		}

		String customerDir = formatCachePath(customerName);
		String filename = String.format(Locale.ENGLISH, fmt, args);
		File fullDir = new File(customerDir, filename);
		return fullDir.getAbsolutePath();
	}

	private String formatMapPath(MovinMap map, String fmt, Object... args) {
		if (map == null) {
			throw new RuntimeException("<no map given>");
		}

		// Each map gets its own folder, named by its id, inside the customer folder.
		String mapDir = formatCustomerPath(map.getId());
		String filename = String.format(Locale.ENGLISH, fmt, args);
		File fullDir = new File(mapDir, filename);
		return fullDir.getAbsolutePath();
	}

	public String getLocalFolderPath() {
		File movinDir = new File(this.getLocalFolderPathNative(), "movin");
		return movinDir.getAbsolutePath();
	}

	public String getPositioningDatabaseFolderPath(MovinMap map) {
		return formatMapPath(map, "movin_positioning_database/");
	}

	public String getPositioningDatabaseVersionFilePath(MovinMap map) {
		return formatMapPath(map, "positioning_database_version.json");
	}

	public String getPositioningDatabaseManifestFilePath(MovinMap map) {
		// Nests inside the positioning database folder: <map
		// folder>/movin_positioning_database/manifest.json.
		return new File(getPositioningDatabaseFolderPath(map), "manifest.json").getAbsolutePath();
	}

	public String getAnalyticsIDFilePath() {
		String fmt = "movin_analytics_id.txt";
		Object[] args = new Object[0];
		String filename = String.format(Locale.ENGLISH, fmt, args);

		if (customerName == null) {
			throw new RuntimeException("<no customer given>");
		}

		String customerDir = String.format(Locale.ENGLISH, customerName);
		// Unlike the other customer files, this one is kept under the local folder, not the cache
		// folder: <local>/movin/<customer>/movin_analytics_id.txt.
		String fullDir = new File(this.getLocalFolderPath(), customerDir).getAbsolutePath();
		return new File(fullDir, filename).getAbsolutePath();
	}

	// FILES

	public String getServicesFilePath() {
		return formatCustomerPath("services.json");
	}

	public String getMapsFilePath() {
		return formatCustomerPath("maps.json");
	}

	public String getImageFilePath(String url) {
		String hash = FileNameFactory.md5Hex(url);
		// Images are keyed by the MD5 of their URL and stored directly in the cache folder,
		// outside any customer folder, so all customers share them.
		return formatCachePath("images/%s", hash);
	}

	public String getTranslationsPath(String lang) {
		String hash = FileNameFactory.md5Hex(lang);
		// The language code is hashed, so each language gets a fixed 32-character file name under
		// the customer's translations folder.
		return formatCustomerPath("translations/%s", hash);
	}

    public String getBeaconDataFilePath(MovinMap map) {
        return formatMapPath(map, "beacondata.json");
    }

	public String getMapDataFilePath(MovinMap map) {
		return formatMapPath(map, "mapdata.json");
	}

	public String getMapTilesFilePath(MovinMap map, String layer, String style, double floor) {
		// The floor is written with String.valueOf, so floor 2 gives <layer>/<style>/2.0.zip.
		return formatMapPath(map, "%s/%s/%s.zip", layer, style, String.valueOf(floor));
	}

	public String getMapTilesFolderPath(MovinMap map, String layer, String style) {
		return formatMapPath(map, "%s/%s", layer, style);
	}
	public String getTileManifestFilePath(MovinMap map) {
		return formatMapPath(map, "tilesmanifest.json");
	}

	public String getTileManifestVersionFilePath(MovinMap map, String layer, String style) {
		return formatMapPath(map, "%s/%s/tilemanifestversion.txt", layer, style);
	}

	public String getStylesFilePath() {
		return formatCustomerPath("styles.json");
	}

	public String getNavigationNodesFilePath(MovinMap map) {
		return formatMapPath(map, "navigationnodes.json");
	}

	// STATIC

	private static String md5Hex (String url) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = url.getBytes("UTF-8");
			byte[] digest = md.digest(bytes);

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 forces three hex digits and substring keeps the last two, padding
				// small bytes with a zero: byte 0x0A gives "10a", then "0a".
				hexString.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1,3));
			}
			return hexString.toString();

		} catch(Exception e) {
			// On any failure the error is logged and the method falls through to return null.
			logger.error("Exception while determining the hash code of url {}: {}", url, e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
		}

		return null;
	}

}
