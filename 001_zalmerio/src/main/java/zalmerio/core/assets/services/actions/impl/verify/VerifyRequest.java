/*
 * Holds one boolean debug flag, false by default, with Lombok-generated accessors.
 */
package zalmerio.core.assets.services.actions.impl.verify;

import lombok.Data;

@Data
public class VerifyRequest
{
    boolean isDebug = false;
}
