package zalmerio.middleware.bl.commons;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A model the middleware hands to clients: id, name and description. */
@Getter
@Setter
public class PlainModel implements Serializable {

    /**
     * Changing this id breaks deserialization of models serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    protected String id;
    protected String name;
    protected String description;
}
