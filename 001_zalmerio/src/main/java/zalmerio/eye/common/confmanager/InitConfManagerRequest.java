package zalmerio.eye.common.confmanager;

/**
 * The base of the requests that initialize a conf manager.
 */
public class InitConfManagerRequest {
}
