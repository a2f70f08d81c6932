package zalmerio.middleware.bl.commons.results;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The outcome of an action on several items: success and the errors met. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GenericResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * False after the no-argument constructor; errorMessages stays null until set.
     */
    protected boolean success;
    protected List<String> errorMessages;
}
