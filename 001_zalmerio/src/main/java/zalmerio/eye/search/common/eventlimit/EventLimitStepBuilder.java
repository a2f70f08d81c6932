/*
 * Works out the index time step for a search that has an event limit applied. The step can only be
 * reduced, and never below a configured minimum. The builder sets the request, time bounds,
 * current step and log count. generateMinStep then reads configuration flags and derives a per-log
 * result cap from RAM. It then picks a smaller step when one fits and writes an audit event
 * whenever it replaces the step.
 */
package zalmerio.eye.search.common.eventlimit;

import lombok.Builder;
import lombok.Data;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

@Builder
@Data
public class EventLimitStepBuilder {

    protected SearchDataRequest request;
    long startTime;
    long endTime;
    protected long currentStep;

    /**
     * At zero the method returns currentStep untouched, which also keeps the division by logsCount
     * below from running.
     */
    protected long logsCount = 0;

    /**
     * Returns currentStep unchanged unless logs, both time bounds, an applied event limit and both
     * configuration flags are present. calculateStep is off by default.
     */
    public long generateMinStep() {

        long result = currentStep;

        if(logsCount > 0 && startTime > 0 && endTime > 0) {

            if(request != null && request.isEventLimitApplied()) {

                if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.searchLimitation.enabled", true)
                        && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.searchLimitation.calculateStep.enabled", false)) {
                    // A non-positive current step falls back to the request's own step. If that is
                    // still not positive, it is returned as is.
                    if(result <= 0) {
                        result = request.getStep();
                    }

                    if(result <= 0) {
                        return result;
                    }

                    //calculate max results
                    long maxResultsPerGB = Configuration
                            .getInstance()
                            .getPropertiesManager()
                            .getPropertyAsLong("complexQuery.searchLimitation.calculateStep.maxResultsPerGBRam", 10000);

                    // The flag (default true) chooses whether the per-GB figure is scaled by free
                    // RAM or by maximum RAM.
                    long maxResults = Configuration
                            .getInstance()
                            .getPropertiesManager()
                            .getPropertyAsBoolean("complexQuery.searchLimitation.calculateStep.calculatePerFreeRam",true) ?
                            ZalmerioUtil.calculateValuePerFreeGBRam(maxResultsPerGB) : ZalmerioUtil.calculateValuePerMaxGBRam(maxResultsPerGB);

                    if(maxResults > 1) {

                        long diff = endTime - startTime;

                        // Integer division, e.g. maxResults 50000 over 4 logs gives 12500. The
                        // default cap of 10000 below then lowers it to 10000.
                        int maxResultsPerLog = (int) (maxResults / logsCount);
                        if(maxResultsPerLog > 1) {
                            int limitedResultsPerLog = Configuration
                                    .getInstance()
                                    .getPropertiesManager()
                                    .getPropertyAsInt("complexQuery.searchLimitation.calculateStep.maxResultsPerLog", 10000);

                            if(maxResultsPerLog > limitedResultsPerLog) {
                                maxResultsPerLog = limitedResultsPerLog;
                            }

                            long minStep = Configuration
                                    .getInstance()
                                    .getPropertiesManager()
                                    .getPropertyAsLong("complexQuery.searchLimitation.calculateStep.minStep", 5*60*1000);

                            // Only a step larger than minStep (default 300000) can be reduced, so
                            // a step at or below the minimum is kept.
                            if(minStep < result) {
                                long timeSteps = result;

                                if(Configuration
                                        .getInstance()
                                        .getPropertiesManager()
                                        .getPropertyAsBoolean("complexQuery.searchLimitation.calculateStep.calculatePredefinedSteps", true)) {

                                    timeSteps = DateUtil.getSteps(startTime, endTime,
                                            minStep, result, maxResultsPerLog);
                                } else {
                                    // spread the time range evenly, rounded down to a multiple of minStep
                                    timeSteps = diff / maxResultsPerLog;
                                    // E.g. diff 3600000 and 10 results per log give 360000.
                                    // Subtracting 360000 % 300000 = 60000 leaves 300000.
                                    timeSteps -= timeSteps % minStep;
                                }

                                // Rounding down can give zero, e.g. when diff is below
                                // maxResultsPerLog * minStep. The floor keeps the step at least
                                // minStep.
                                if(timeSteps < minStep) {
                                    timeSteps = minStep;
                                }

                                // The new value is adopted only when it is smaller. The audit
                                // message records the old and new steps together with the inputs
                                // that produced them.
                                if(timeSteps < result) {
                                    AuditManager.getInstance()
                                            .write(new LogSystemAuditEvent(
                                                    10,
                                                    request.getUserContext(),
                                                    "VIEW",
                                                    "Search", "SEARCH_ENGINE",
                                                    "Limit event change index step from " + result + " to " + timeSteps +
                                                            " , query = " + request.getQuery() +
                                                            " , maxResultsPerLog = " + maxResultsPerLog +
                                                            " , maxResults = " + maxResults +
                                                            " , maxResultsPerGB = " + maxResultsPerGB +
                                                            " , logs count " + logsCount +
                                                            " , time diff " + DateUtil.formatTime(diff),
                                                    null
                                            ));

                                    result = timeSteps;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Either the unchanged step, the request's fallback step, or the reduced step.
        return result;
    }

}
