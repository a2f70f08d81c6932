/*
 * Three run statuses of a data sync task, passed around by name.
 */
package zalmerio.flux.middleware.pojo.enums;

/**
 * Status
 * */
public enum DataSyncTaskStatus {
    IDLE, RUNNING, ERROR
}
