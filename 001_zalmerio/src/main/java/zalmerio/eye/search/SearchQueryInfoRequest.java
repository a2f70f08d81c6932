/*
 * Pairs a search query string with the user context it runs under; Lombok supplies accessors and
 * an empty constructor.
 */
package zalmerio.eye.search;

import lombok.Data;
import lombok.NoArgsConstructor;

import zalmerio.eye.site.UserContext;

@Data
@NoArgsConstructor
public class SearchQueryInfoRequest {
    protected String query;
    protected UserContext userContext;

    public SearchQueryInfoRequest(UserContext userContext, String query) {
        this.userContext = userContext;
        this.query = query;
    }
}
