/*
 * Stand-in for EGADS (com.yahoo.egads), which no package registry serves: one unit of work built by
 * ProcessableObjectFactory. Only the members ZalmeRio calls.
 */
package com.yahoo.egads.control;

public interface ProcessableObject {
    void process() throws Exception;

    Object result() throws Exception;
}
