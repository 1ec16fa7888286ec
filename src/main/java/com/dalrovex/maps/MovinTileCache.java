/*
 * Serves map tile images as PNG bytes for one style and layer pair, using per-floor zip archives
 * on disk when they are indexed and single network requests otherwise. Instances are shared per
 * key through getTileCache, and construction checks a stored manifest version, deletes outdated
 * tiles, then walks every floor to index existing archives or have zipRequest download missing
 * ones. getTile answers from an indexed archive, or queues the caller in pendingRequests and
 * fetches the tile through tileRequest. When an archive finishes indexing, processQueuedRequests
 * answers that floor's queued callers from it, and network results arrive through the
 * APIRequestDelegate callbacks at the end.
 */
package com.dalrovex.maps;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MovinTileCache implements APIRequestDelegate {
    private static final Logger logger = LoggerFactory.getLogger(MovinTileCache.class);

    /**
     * One shared instance per style and layer pair, kept until resetTileCaches clears the
     * registry.
     */
    private static HashMap<String, MovinTileCache> tileCaches = new HashMap<>();

    public static synchronized MovinTileCache getTileCache(MovinMapStyle style, MovinMapLayer layer) {
        if (style == null || layer == null)
            return null;

        // For a style named "Default" and a layer named "HDPI", both on a map with id "m1", the
        // key is "Default-m1-HDPI-m1".
        String tileCacheKey = style.getName() + "-" + style.getTileManifest().getMap().getId() + "-" + layer.getName() + "-" + layer.getTileManifest().getMap().getId();
        // Only the first call for a key constructs, so the version check and the archive downloads
        // in the constructor run once per key.
        if (tileCaches.get(tileCacheKey) == null)
            tileCaches.put(tileCacheKey, new MovinTileCache(style, layer));

        return tileCaches.get(tileCacheKey);
    }

    /**
     * After clearing, the next getTileCache call builds a fresh instance, which runs the version
     * check and the archive refresh again.
     */
    public static void resetTileCaches() {
        tileCaches.clear();
    }

    private MovinTileCache(MovinMapStyle style, MovinMapLayer layer) {
        this.style = style;
        this.layer = layer;

        // Archive responses go through the standard protocol with syncing off, while single tiles
        // use doNotCache. Both ask for raw data, which is why receivedResponse casts responseData
        // to an InputStream.
        zipRequest = new APIRequest(MovinCacheProtocol.standard().withAllowSyncing(false), this);
        zipRequest.setResponseType(APIRequest.ResponseType.RAW_DATA);
        tileRequest = new APIRequest(MovinCacheProtocol.doNotCache(), this);
        tileRequest.setResponseType(APIRequest.ResponseType.RAW_DATA);

        // Must come after both requests are set up, because the refresh may call
        // zipRequest.request. The field initializers for zipEntriesByFloor and pendingRequests
        // have already run before this body, even though they are declared further down.
        checkCacheVersion();
    }

    private MovinMapLayer layer;
    public MovinMapLayer getLayer() {
        return layer;
    }

    private MovinMapStyle style;
    public MovinMapStyle getStyle() {
        return style;
    }

    /**
     * The map comes from the style's manifest; archive paths, download URLs and the floor range
     * all derive from it.
     */
    private MovinMap getMap() {
        return style.getTileManifest().getMap();
    }

    private APIRequest tileRequest;
    private APIRequest zipRequest;
    /**
     * A floor key is present only once that floor's archive has been opened and its entry names
     * stored. An absent key means the archive is not yet downloaded or indexed, and getTile then
     * falls back to the network.
     */
    private Map<Double, Set<String>> zipEntriesByFloor = new HashMap<>();

    /**
     * A queued caller. Entries are matched by exact equality of x, y, zoom and floor, so two
     * floors that differ only in the fraction never match.
     */
    private static class TileRequest {
        public int x, y, zoom;
        public double floor;
        public GetDataListener<byte[]> listener;

        public TileRequest(int pX, int pY, int pZoom, double pFloor, GetDataListener<byte[]> pListener) {
            x = pX;
            y = pY;
            zoom = pZoom;
            floor = pFloor;

            listener = pListener;
        }
    }
    /**
     * Callers waiting for a network tile or for their floor's archive to be indexed. Every read
     * and write of the list holds its own lock.
     */
    private final List<TileRequest> pendingRequests = new ArrayList<>();

    private String getZipFilePath(double floor) {
        return FileNameFactory.getInstance().getMapTilesFilePath(getMap(), layer.getName(), style.getName(), floor);
    }

    private String getZipDownloadUrl(double floor) {
        return UrlFactory.getTilePackageUrl(getMap(), layer.getName(), style.getName(), floor);
    }

    public void getTile(int x, int y, int zoom, double floor, GetDataListener<byte[]> listener) {
        // Bounds are inclusive. With columnMin 3 and columnMax 8, x = 8 is served, while x = 9, or
        // a zoom with no level in the manifest, gets null data and a null error right away.
        MovinMapZoomLevel zoomLevel = layer.getZoomLevels().get(zoom);
        if (zoomLevel == null ||
                !(isInRange(x, zoomLevel.getColumnMin(), zoomLevel.getColumnMax()) && isInRange(y, zoomLevel.getRowMin(), zoomLevel.getRowMax()))) {
            listener.onGetData(null, null);
            return;
        }

        // With tile caching turned off, every tile comes from the network, even if archives are
        // already on disk.
        if (!MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_TILES).allowCaching()) {
            requestSingleTile(x, y, zoom, floor, listener);
            return;
        }

        // The floor is truncated by the int cast. Floor 1.0, zoom 18, x 5, y 7 on layer "HDPI" and
        // style "Default" gives "HDPI/Default/1/18/5/7.png", the same form processQueuedRequests
        // looks up.
        final String entryName = buildTileEntryName(layer.getName(), style.getName(), (int) floor, zoom, x, y);

        // the floor's archive is indexed but does not contain this tile
        if (zipEntriesByFloor.containsKey(floor) && !zipEntriesByFloor.get(floor).contains(entryName)) {
            listener.onGetData(null, null);
            return;
        }
        else if (!zipEntriesByFloor.containsKey(floor)) {
            // when the zip files have not been indexed, perform a regular tile request
            requestSingleTile(x, y, zoom, floor, listener);
            return;
        }

        // try to immediately handle the request if possible
        InputStream bitmapStream = null;
        ZipFile zipFile = null;
        try {
            // The archive is reopened for every tile and closed in the finally block. getEntry can
            // still return null if the file no longer matches the stored index.
            zipFile = new ZipFile(new File(getZipFilePath(floor)));
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                listener.onGetData(null, null);
            }
            else {
                bitmapStream = zipFile.getInputStream(entry);
                listener.onGetData(readAllBytes(bitmapStream), null);
            }
        }
        catch (Exception e) {
            logger.warn("Error while reading zip cache for tile: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));

            listener.onGetData(null, e);
        }
        finally {
            try {
                if (zipFile != null)
                    zipFile.close();
                if (bitmapStream != null)
                    bitmapStream.close();
            }
            catch (Exception e) {
                logger.error("Error while closing zipFile and/or bitmapStream: {}", e.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Collapses concurrent requests for the same tile into one network call. Every caller is
     * queued, and only the first for a coordinate triggers the fetch.
     */
    private void requestSingleTile(final int x, final int y, final int zoom, final double floor, GetDataListener<byte[]> listener) {
        TileRequest request = new TileRequest(x, y, zoom, floor, listener);

        // add item if there isn't a pending request for it already
        synchronized (pendingRequests) {
            boolean requestPending = false;
            for (TileRequest tileRequest : pendingRequests) {
                if (tileRequest.x == x && tileRequest.y == y && tileRequest.zoom == zoom && tileRequest.floor == floor) {
                    requestPending = true;
                    break;
                }
            }

            if (requestPending) {
                logger.debug("Skipping single tile request since it is already running. X, Y, Zoom, Floor: {}, {}, {}, {}", x, y, zoom, floor);

                // The duplicate stays queued so it receives the result of the fetch that is
                // already running, or is served from an archive if one is indexed first.
                pendingRequests.add(request);
                return;
            }

            pendingRequests.add(request);
        }
        // The listener given as the last argument comes back as associatedObject in
        // receivedResponse or receivedException, which pass it the bytes or the exception.
        tileRequest.request(UrlFactory.getTileUrl(layer.getName(), style.getName(), x, y, zoom, floor), null, new GetDataListener<byte[]>() {
            @Override
            public void onGetData(byte[] data, Exception e) {
                List<TileRequest> completedRequests = new ArrayList<>();

                // Delivers the single result to every queued caller with the same coordinates and
                // removes them. If processQueuedRequests already served those callers from an
                // archive, nothing matches and the network result is dropped.
                synchronized (pendingRequests) {
                    for (TileRequest tileRequest : pendingRequests) {
                        if (tileRequest.x == x && tileRequest.y == y && tileRequest.zoom == zoom && tileRequest.floor == floor) {
                            completedRequests.add(tileRequest);
                            tileRequest.listener.onGetData(data, e);
                        }
                    }

                    pendingRequests.removeAll(completedRequests);
                }
            }
        });
    }

    private void refreshTileArchives() {
        if (!MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_TILES).allowCaching())
            return;

        // The floor counter steps by 1.0 from the lowest floor to the highest, inclusive. With
        // floors -1 to 2 that is four archives: -1, 0, 1 and 2.
        for (double i = getMap().getLowestFloorNumber(); i <= getMap().getHighestFloorNumber(); i += 1.0) {

            File file = new File(getZipFilePath(i));
            if (!file.exists()) {
                // download the archive for this floor
                logger.debug("Started downloading zip for floor {}...", i);
                // The second argument is where the archive is stored. The floor comes back as
                // associatedObject, so receivedResponse knows which archive arrived.
                zipRequest.request(getZipDownloadUrl(i), getZipFilePath(i), i); // pass floor number as parameter to know which floor the zip resembles
            }
            else {
                // if the file exists, index its entries
                logger.debug("Zip for floor {} has already been downloaded. Indexing...", i);
                ZipFile zip = null;
                try {
                    zip = new ZipFile(file);
                    // Indexing happens before the queue is processed so that later getTile calls
                    // for this floor read from the archive instead of the network.
                    indexZipEntries(i, zip);
                    processQueuedRequests(i, zip);
                } catch (Exception e) {
                    // An archive that cannot be opened or read is deleted and downloaded again,
                    // leaving the floor unindexed until the new download arrives.
                    logger.warn("Failed to index tile archive. {}. Deleting and re-downloading it.", e.getLocalizedMessage());
                    logger.debug("Stacktrace: {}", Log.getStackTraceString(e));

                    try {
                        if (zip != null)
                            zip.close();
                    }
                    catch (Exception e2) {
                        logger.error("Error closing the zip file: {}", e2.getLocalizedMessage());
                        logger.debug("Stacktrace: {}", Log.getStackTraceString(e2));
                    }

                    // delete zip if something went wrong
                    if (!file.delete()) {
                        logger.error("Delete zip file failed!");
                    }

                    // re-download zip
                    logger.debug("Started downloading zip for floor {}.", i);
                    zipRequest.request(getZipDownloadUrl(i), getZipFilePath(i), i); // pass floor number as parameter to know which floor the zip resembles
                }
                finally {
                    try {
                        if (zip != null)
                            zip.close();
                    }
                    catch (Exception e) {
                        logger.error("Error closing the zip file: {}", e.getLocalizedMessage());
                        logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                    }
                }
            }
        }

        try {
            // the version is known from the manifest, here it is just cached to disk so that the version can be compared against in subsequent app runs
            String msVersion = style.getTileManifest().getVersion() + "";

            File file = new File(FileNameFactory.getInstance().getTileManifestVersionFilePath(getMap(), layer.getName(), style.getName()));
            // The tiles folder may not exist yet on a first run or after deleteRecursively removed
            // it.
            file.getParentFile().mkdirs();      // create directory if doesn't exist
            if (file.exists())
                file.delete();
            file.createNewFile();

            OutputStream outputStream = new FileOutputStream(file);
            outputStream.write(msVersion.getBytes(), 0, msVersion.length());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            logger.error("Error while (re-)creating the tile version file. {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
        }
    }

    /**
     * Replaces any earlier set stored for this floor. Only entry names are kept, and each getTile
     * call opens the archive again to read the data.
     */
    private void indexZipEntries(double floor, ZipFile zip) {
        Set<String> zipEntries = new HashSet<>();
        Enumeration<? extends ZipEntry> zipEnum = zip.entries();
        while (zipEnum.hasMoreElements()) {
            ZipEntry entry = zipEnum.nextElement();
            zipEntries.add(entry.getName());
        }

        zipEntriesByFloor.put(floor, zipEntries);
    }

    /**
     * Each queued request for this floor gets exactly one callback: the tile bytes, null data for
     * a tile not in the archive, or the read exception. It is then removed. Requests for other
     * floors stay queued.
     */
    private void processQueuedRequests(double queuedRequestFloor, ZipFile zip) {
        // if any requests for this floor are pending, handle them here
        logger.debug("Handling queue for floor {}. Queue contains {} requests.", queuedRequestFloor, pendingRequests.size());
        InputStream bitmapStream;

        List<TileRequest> handledRequests = new ArrayList<>();
        synchronized (pendingRequests) {
            for (TileRequest tileRequest : pendingRequests) {
                if (tileRequest.floor != queuedRequestFloor)
                    continue;

                // The floor in the name comes from the parameter truncated to int, matching the
                // name getTile builds.
                ZipEntry entry = zip.getEntry(buildTileEntryName(layer.getName(), style.getName(), (int) queuedRequestFloor, tileRequest.zoom, tileRequest.x, tileRequest.y));
                if (entry == null) {
                    handledRequests.add(tileRequest);
                    tileRequest.listener.onGetData(null, null);
                    continue;
                }

                bitmapStream = null;
                try {
                    bitmapStream = zip.getInputStream(entry);

                    byte[] bytes = readAllBytes(bitmapStream);
                    tileRequest.listener.onGetData(bytes, null);
                    handledRequests.add(tileRequest);
                }
                catch (Exception e) {
                    logger.warn("Failed to read tile entry from archive. {}", e.getLocalizedMessage());
                    logger.debug("Stacktrace: {}", Log.getStackTraceString(e));

                    tileRequest.listener.onGetData(null, e);
                    handledRequests.add(tileRequest);
                }
                finally {
                    if (bitmapStream != null) {
                        try {
                            bitmapStream.close();
                        }
                        catch (Exception e2) {
                            logger.error("Error closing bitmap stream: {}", e2.getLocalizedMessage());
                            logger.debug("Stacktrace: {}", Log.getStackTraceString(e2));
                        }
                    }
                }
            }

            logger.debug("Handled {} requests.", handledRequests.size());

            pendingRequests.removeAll(handledRequests);
        }
    }

    /**
     * Runs once per cache instance. The version file is kept per layer and style, as each cache
     * has its own tiles. A missing, empty or unreadable version file skips deletion. A
     * non-numeric file makes parseInt throw out of the constructor and getTileCache. A differing
     * version wipes the tiles folder, so refreshTileArchives finds no archives and downloads them
     * all again.
     */
    private void checkCacheVersion() {
        String currentMsVersion = null;
        File file = new File(FileNameFactory.getInstance().getTileManifestVersionFilePath(getMap(), layer.getName(), style.getName()));
        if (!file.exists()) {
            refreshTileArchives();
            return;
        }

        try {
            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();
            currentMsVersion = total.toString();
        } catch (Exception e) {
            logger.info("Exception while reading current tile cache version: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            file.delete();
            currentMsVersion = null;
        }

        // An empty file, left by a run that ended before writing the number, counts as missing.
        if (currentMsVersion == null || currentMsVersion.isEmpty()) {
            refreshTileArchives();
            return;
        }
        int cachedMsVersion = Integer.parseInt(currentMsVersion);

        // delete old tiles folder
        if (cachedMsVersion != style.getTileManifest().getVersion()) {
            logger.debug("Delete old tiles due to manifest version mismatch. new id: {}, old id: {}", style.getTileManifest().getVersion(), cachedMsVersion);
            deleteRecursively(new File(FileNameFactory.getInstance().getMapTilesFolderPath(getMap(), layer.getName(), style.getName())));
        }
        refreshTileArchives();
    }

    /**
     * Children are deleted first, because File.delete does not remove a directory that still has
     * contents.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursively(child);

        file.delete();
    }

    private static boolean isInRange(int num, int min, int max) {
        return num >= min && num <= max;
    }

    private static String buildTileEntryName(String layer, String style, int floor, int zoom, int x, int y) {
        // Locale.ENGLISH keeps %d as ASCII digits whatever the device locale, so the names match
        // the entries in the archives.
        return String.format(Locale.ENGLISH, "%s/%s/%d/%d/%d/%d.png", layer, style, floor, zoom, x, y);
    }

    /**
     * Returns the rest of the stream as a byte array. It does not close the stream; callers close
     * it.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        if (!(inputStream instanceof ByteArrayInputStream)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int iRead;
            while ((iRead = inputStream.read(buffer, 0, buffer.length)) != -1)
                output.write(buffer, 0, iRead);

            return output.toByteArray();
        } else {
            // For a ByteArrayInputStream, available() is the count of bytes left, so one read
            // takes them all.
            int len = inputStream.available();
            byte[] output = new byte[len];
            inputStream.read(output, 0, len);
            return output;
        }
    }

    @Override
    public boolean receivedResponse(Object responseData, boolean wasCached, APIRequest request, Object associatedObject) {
        // The two requests are told apart by reference identity, so each one's associatedObject
        // can be cast to the type that was passed with it.
        if (request == tileRequest) {
            GetDataListener<byte[]> listener = (GetDataListener<byte[]>) associatedObject;

            try {
                byte[] bytes = readAllBytes((InputStream) responseData);
                listener.onGetData(bytes, null);
            } catch (Exception e) {
                logger.warn("Error getting image byte data from web request: {}", e.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                listener.onGetData(null, e);
            }

            return false;
        }
        else if (request == zipRequest) {
            // The floor passed as the third argument to zipRequest.request, unboxed here.
            double queuedRequestFloor = (double) associatedObject;
            InputStream inputStream = (InputStream) responseData;

            try {
                // The archive is opened from the floor's file path, where the download was stored,
                // not from the response stream.
                File outputFile = new File(getZipFilePath(queuedRequestFloor));
                ZipFile zip = new ZipFile(outputFile);
                indexZipEntries(queuedRequestFloor, zip);
                processQueuedRequests(queuedRequestFloor, zip);
                zip.close();

                return true;
            }
            catch (Exception e) {
                logger.error("Failed to open tile archive: {}", e.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));

                // When the download does not open as a zip, the body is read as text and logged,
                // which shows what the server sent instead.
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null)
                        total.append(line);

                    r.close();
                    String errorMsg = total.toString();
                    logger.error("Instead of a zip file containing tiles, received this: {}", errorMsg);
                }
                catch (Exception e2) {
                    logger.error("Could not create a valid string from the stream: {}", e2.getLocalizedMessage());
                    logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                }
                return false;
            }
        }
        else {
            // This should not occur
            logger.warn("Received APIRequest response of request that was not sent by the MovinTileCache");
            return false;
        }
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest request, Object associatedObject) {
        if (request == tileRequest) {
            GetDataListener<byte[]> listener = (GetDataListener<byte[]>) associatedObject;

            // A failed single-tile fetch reaches the caller as a null result with the exception.
            listener.onGetData(null, exception);
        }
        else if (request == zipRequest) {
            // The floor stays unindexed, so getTile keeps using single-tile requests for it until
            // a later refresh downloads the archive.
            logger.warn("Failed to download zip: {}", exception.getLocalizedMessage());
        }
        else {
            // This should not occur
            logger.warn("Unhandled APIRequest exception on request not sent by the MovinTileCache");
        }
    }
}
