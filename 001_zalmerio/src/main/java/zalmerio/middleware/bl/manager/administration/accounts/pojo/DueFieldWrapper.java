package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A number with its unit as the form shows them: the field and the dropdown (sec, min, hours). */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DueFieldWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an empty form field stays null; dropdown holds its unit.
     */
    protected Long field;
    protected String dropdown;
}
