/*
 * Builds a new AndroidLogger on every call, so the same name gives distinct instances.
 */
package com.dalrovex.utils.logger.android;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactoryInterface;

public class AndroidLoggerFactory implements LoggerFactoryInterface {
    @Override
    public Logger getLogger(String name) {
        return new AndroidLogger(name);
    }
}
