/*
 * Wraps an array of ids for calls that act on several items at once; with NON_NULL inclusion, a
 * null array is left out of the JSON.
 */
package zalmerio.middleware.bl.commons;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Setter;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description = "An object representing a list of ids. It can be used to pass a list of ids to delete/execute/retrieve etc")
public class ModelMultiSelection {
    @Setter
    @Schema(description="List of item ids")
    private String[] ids;

    /**
     * Builds a one-element array, which holds null when given null.
     */
    public static ModelMultiSelection of(String id) {
        ModelMultiSelection ret = new ModelMultiSelection();
        ret.ids = new String[] { id };
        return ret;
    }

    public String[] getIds() {
        return ids;
    }
}
