/*
 * Tracks how far a recursive load may still go, as a depth counter and a height counter, alongside
 * a text filter, a filter strategy and an opaque request object. The step methods move both
 * counters together or only one, either in place or on a fresh copy.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;

import lombok.Setter;

public class LoadingQuery implements Serializable, Cloneable {
    private static final long serialVersionUID = 5733043818945017175L;
    @Setter
    private int depth;
    @Setter
    private int height;
    @Setter
    private String textFilter;
    @Setter
	private FilterStrategy strategy;
    @Setter
    private Object request;
    public LoadingQuery(int depth, int height) {
        this.depth = depth;
        this.height = height;
    }
    public LoadingQuery() {
        super();
    }
	public LoadingQuery stepForward() {
		return stepForward(1);
	}
	/**
	 * Mutates in place and returns this, so every holder of the instance sees the change; depth 3,
	 * height 2 stepped by 1 becomes depth 2, height 1. Nothing clamps the counters, so they can go
	 * negative.
	 */
	public LoadingQuery stepForward(int steps) {
		height -= steps;
		depth -= steps;
		return this;

	}
	public LoadingQuery stepBackward() { return stepBackward(1);}

	public LoadingQuery stepBackward(int steps) {
		height += steps;
		depth += steps;
		return this;
	}
	/**
	 * Unlike the other step methods, leaves this query untouched and returns a new one whose depth
	 * is one lower; the filter, strategy and request references are shared with this query.
	 */
	public LoadingQuery stepIntoDepth() {
		LoadingQuery query = new LoadingQuery();
		query.setDepth(this.depth - 1);
		query.setHeight(this.height);
		query.setTextFilter(this.textFilter);
		query.setStrategy(this.strategy);
		query.setRequest(this.request);
		return query;
	}
	/**
	 * Mutates this query: only height drops by one, and depth keeps its value.
	 */
	public LoadingQuery stepIntoHeight() {
		setDepth(this.depth);
		setHeight(--this.height);
		return this;
	}

    public int getDepth() {
        return depth;
    }

    public int getHeight() {
        return height;
    }

    public String getTextFilter() {
        return textFilter;
    }

	public FilterStrategy getStrategy() {
		return strategy;
	}

    public Object getRequest() {
        return request;
    }
}
