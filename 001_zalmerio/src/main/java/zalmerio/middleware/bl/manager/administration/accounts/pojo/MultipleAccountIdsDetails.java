package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The ids of the accounts an action is for. */
@Getter
@Setter
public class MultipleAccountIdsDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; nothing here keeps the list free of duplicates.
     */
    protected List<String> ids;
}
