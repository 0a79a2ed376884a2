/*
 * Enums naming the kind of row change and the direction of a sync.
 */
package com.melletor.karttaselaincore.sync;

public interface SyncTypes
{
    public enum ChangeType
    {
        created,
        updated,
        deleted
    }

    public enum SyncDirection
    {
        upload,
        download
    }
}
