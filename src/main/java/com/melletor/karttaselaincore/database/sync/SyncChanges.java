package com.melletor.karttaselaincore.database.sync;

/**
 * Wrapper for change types.
 */
public class SyncChanges {
    /**
     * Change type definitions.
     */
    public interface ChangeTypes {
        /**
         * Change types.
         */
        enum ChangeOperation {
            /**
             * New object created.
             */
            created,
            /**
             * Object modified.
             */
            updated,
            /**
             * Object deleted
             */
            deleted
        }
    }
}
