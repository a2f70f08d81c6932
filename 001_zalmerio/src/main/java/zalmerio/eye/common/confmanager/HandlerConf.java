package zalmerio.eye.common.confmanager;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * This is a common configuration class for all 'Admin Update' models that involve the configuration management that use the "handlers".
 * Handler is a concept for entities that are part of the conf manager service that can manipulate this type of configuration.
 */
@SuperBuilder
@NoArgsConstructor
@Data
public class HandlerConf {
    @Builder.Default
    protected boolean isEditable = true;
    @Builder.Default
    protected boolean isDeletable = true;
}
