package org.dormedex.tateapp.utils;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;

/**
 * Reads bundled JSON data.
 */
public class Data {

    /**
     * Parses the whole stream as the given type, with the field names as keys, and closes it.
     */
    public static Object getFromJson(InputStream in, Type type) throws IOException {
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            return new Gson().fromJson(reader, type);
        }
    }
}
