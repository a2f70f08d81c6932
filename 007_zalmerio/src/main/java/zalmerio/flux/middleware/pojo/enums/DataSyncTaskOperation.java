/*
 * Five constants naming operations on a data sync task.
 */
package zalmerio.flux.middleware.pojo.enums;

public enum DataSyncTaskOperation {
    EXECUTE, DELETE, FORCE_DATA_SYNC_ALL, FORCE_DATA_SYNC_CHECKSUM_MISMATCH, RECONSTRUCT_CONFIGURATION;
}
