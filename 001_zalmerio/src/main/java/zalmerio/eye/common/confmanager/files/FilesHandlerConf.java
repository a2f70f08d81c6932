/*
 * Handler configuration that adds directory path templates to the editable and deletable flags;
 * InitFileConfManagerRequest makes each non-null template end with a slash.
 */
package zalmerio.eye.common.confmanager.files;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import zalmerio.eye.common.confmanager.HandlerConf;

@SuperBuilder
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class FilesHandlerConf extends HandlerConf {
    /**
     * path templates (like dir with {placeholders})
     */
    protected List<String> dirPathTemplates; // {''dir/{data}/something''}
}
