/*
 * Holds an event-count cap and end time for a search. clone copies both primitive fields, and the
 * AssertionError is unreachable because the class implements Cloneable.
 */
package zalmerio.eye.search.common.eventlimit;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SearchLimitInfo implements Cloneable {

    protected long maxNumOfEvents;
    protected long endTime;

    @Override
    public SearchLimitInfo clone() {
        try {
            SearchLimitInfo clone = (SearchLimitInfo)super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

}
