package zalmerio.eye.common;

/**
 * The progress state of a job over a data source.
 */
public class JobStatus {
}
