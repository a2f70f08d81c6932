package zalmerio.middleware.bl.commons;

/** The base of the middleware's handlers that turn the program's objects into the models clients see and back. */
public abstract class ModelHandler {
}
