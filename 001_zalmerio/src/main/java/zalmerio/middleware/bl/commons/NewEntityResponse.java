/*
 * Returns the id given to a newly created entity; the all-arguments constructor takes that id
 * directly.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
public class NewEntityResponse implements Serializable {
    private static final long serialVersionUID = 6578060559621873962L;
    @Setter
    @Getter
    private String newId;
}
