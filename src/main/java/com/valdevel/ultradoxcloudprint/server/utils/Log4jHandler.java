/*
 * Bridges java.util.logging to log4j by sending each record's raw message to the log4j root
 * logger: SEVERE goes to fatal, WARNING to warn, and every other level, FINE included, to info.
 */
package com.valdevel.ultradoxcloudprint.server.utils;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.apache.log4j.Logger;

public class Log4jHandler extends StreamHandler {
    private static Logger logger = Logger.getRootLogger();

    @Override
    public void publish(LogRecord record) {
        if (Level.SEVERE.equals(record.getLevel())) {
            logger.fatal(record.getMessage());
        } else if (Level.WARNING.equals(record.getLevel())) {
            logger.warn(record.getMessage());
        } else {
            logger.info(record.getMessage());
        }
        flush();
    }

}
