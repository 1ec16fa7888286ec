/*
 * Loads a font family's typeface from its URL once and shares it with every caller. getTypeface
 * answers at once when there is no URL or the font is already stored. Otherwise it queues the
 * listener, and only the first queued call starts an APIRequest. receivedResponse and
 * receivedException both set font, notify every queued listener and clear the queue, so later
 * calls return the stored font without another request.
 */
package com.dalrovex.maps;

import android.graphics.Typeface;
import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MovinFontFamily extends MovinDataObject implements APIRequestDelegate {
    private static final Logger logger = LoggerFactory.getLogger(MovinFontFamily.class);

    /**
     * This is null while no download is in flight. A non-null list marks a pending request that
     * new callers join.
     */
    private List<GetDataListener<MovinFont>> pendingListeners;
    private MovinFont font;

    public MovinFontFamily(JSONObject json) {
        super(json);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public void getTypeface(final GetDataListener<MovinFont> listener) {
        String url = getUrl();
        if (url == null || url.length() <= 0) {
            // With no URL, the family name is used to create a system typeface of size 10, and it
            // is not stored in font.
            listener.onGetData(new MovinFont(Typeface.create(getName(), Typeface.NORMAL), 10d), null);
            return;
        }
        if (font != null) {
            listener.onGetData(font, null);
            return;
        }
        if (pendingListeners != null) {
            pendingListeners.add(listener);
            return;
        }

        pendingListeners = new ArrayList<GetDataListener<MovinFont>>();
        pendingListeners.add(listener);
        new APIRequest(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_IMAGES), this, APIRequest.ResponseType.RAW_DATA)
                .request(url, FileNameFactory.getInstance().getImageFilePath(url), null);
    }

    @Override
    public boolean receivedResponse(Object data, boolean fromCache, APIRequest apiRequest, Object callBackData) {
        InputStream inputStream = (InputStream) data;

        String filePath = FileNameFactory.getInstance().getImageFilePath(getUrl());
        File f = new File(filePath);
        Typeface tf;
        // When no file exists at the cache path, the stream is written there and loaded. Otherwise
        // the existing file is loaded and the stream is not read.
        if (!f.exists()) {
            try {
                f.getParentFile().mkdirs();
                boolean createdFile = f.createNewFile();
                // A false result only logs a warning, and the FileOutputStream below still opens
                // the path.
                if (!createdFile) {
                    String warning = "Could not create a new file to temporary store the Typeface in.";
                    logger.warn(warning);
                }

                FileOutputStream fOut = new FileOutputStream(f);

                // Copies the stream in 1024-byte chunks until read returns -1.
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    fOut.write(buf, 0, len);
                }
                fOut.flush();
                fOut.close();

                // Typeface.createFromFile needs a file, so the data is written out first and the
                // file is deleted once the typeface is built.
                tf = Typeface.createFromFile(filePath);

                font = new MovinFont(tf, 10);
                new File(filePath).delete();
            } catch (IOException e) {
                logger.warn("Error creating Typeface: {}", e.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                // Routes the failure through receivedException so queued listeners still get the
                // default font and the queue is cleared.
                receivedException(new APIRequestException(e, APIRequestException.APIRequestErrorTypeUnknown), apiRequest, callBackData);
                return false;
            }
        } else {
            tf = Typeface.createFromFile(f);
            font = new MovinFont(tf, 10);
        }
        for (GetDataListener<MovinFont> listener : pendingListeners) {
            listener.onGetData(font, null);
        }
        pendingListeners = null;

        return true;
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest apiRequest, Object callBackData) {
        logger.warn("Error while downloading Typeface data: {}", exception.getLocalizedMessage());
        logger.debug("Use fallback font; Typeface.DEFAULT.");
        // The fallback is stored in font, so later getTypeface calls return it and never retry the
        // download.
        font = new MovinFont(Typeface.DEFAULT, 10d);
        for (GetDataListener<MovinFont> listener : pendingListeners) {
            listener.onGetData(font, null);
        }
        pendingListeners = null;
    }
}
