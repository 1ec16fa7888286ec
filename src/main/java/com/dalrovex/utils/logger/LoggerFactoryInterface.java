/*
 * A source of named Logger instances; AndroidLoggerFactory is one implementation.
 */
package com.dalrovex.utils.logger;

public interface LoggerFactoryInterface {
    Logger getLogger(String name);
}
