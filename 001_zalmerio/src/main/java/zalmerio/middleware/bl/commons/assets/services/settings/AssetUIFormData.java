/*
 * Holds form values keyed by name and is built through Lombok; the builder starts values as an
 * empty HashMap rather than null.
 */
package zalmerio.middleware.bl.commons.assets.services.settings;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor
@Builder
@Data
public class AssetUIFormData {

    @Builder.Default
    protected Map<String, Object> values = new HashMap<>();

}
