package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import java.io.Serializable;

import lombok.Generated;

public class EnableAccountDetails extends MultipleAccountIdsDetails implements Serializable {

    private static final long serialVersionUID = 8432603447804927806L;

    protected boolean enabled;

    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    @Generated
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
