/*
 * Returns the log4j logger for a class, giving classes one lookup point.
 */
package com.dormebex.assetmanager;

import org.apache.log4j.Logger;

public class StandardLogger
{
    public static Logger getLogger(@SuppressWarnings("rawtypes") Class logClass)
    {
        Logger log = Logger.getLogger(logClass);
        return log;
    }
}
