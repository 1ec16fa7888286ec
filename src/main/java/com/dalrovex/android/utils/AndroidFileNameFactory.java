/*
 * Supplies FileNameFactory with Android cache and files folder paths, read from a Context that
 * setContext stores statically on the base class.
 */
package com.dalrovex.android.utils;

import android.content.Context;

import com.dalrovex.utils.FileNameFactory;

public class AndroidFileNameFactory extends FileNameFactory{

    public static void setContext(Context context) {
        FileNameFactory.context = context;
    }

    public AndroidFileNameFactory(String outputPath) {
        super(outputPath);
    }

    /**
     * setContext must run first, since both getters read that shared static context.
     */
    @Override
    public String getCacheFolderPathNative() {
        return context.getCacheDir().toString();
    }
    @Override
    public String getLocalFolderPathNative() {
        return context.getFilesDir().toString();
    }
}
