package zalmerio.eye.search.computation.function;

/**
 * A function that computes a query operation over the searched data; operations create it.
 */
public interface SearchDataComputationFunction {
}
