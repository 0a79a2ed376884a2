/*
 * Serializable unit of work whose execute() runs on a background thread.
 */
package com.melletor.karttaselaincore.utils;

import java.io.Serializable;

public abstract class BackgroundTask implements Serializable {

    public abstract void execute();
}
