package zalmerio.middleware.bl.search.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import lombok.Data;

import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.search.pojo.customjackson.MinimizedJsonSerializer;

/**
 * Holds a search query together with the layout used to present it
 */
@Data @JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchContext {
    protected String layoutId; //id of layout used

    protected Layout layout; //layout returned to client

    /**
     * Only the query info uses the minimizing serializer; null fields are left out of the JSON by
     * the class-level NON_NULL rule.
     */
    @JsonSerialize(using = MinimizedJsonSerializer.class)
    protected SearchQueryInfo queryInfo;

}
