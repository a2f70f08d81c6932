package zalmerio.middleware.bl.manager.administration.accounts.executers;

import lombok.Generated;

import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;

public class AccountEnableBEExecuter extends AccountBEExecuter {

    protected EnableAccountDetails enableAccountDetails;

    @Override
    public Object executeProcess() throws Exception {
        AccountsHandler accountsHandler = new AccountsHandler();
        accountsHandler.setUserContext(getUserContext());
        return accountsHandler.enableAccountsByIds(this.enableAccountDetails);
    }


    @Generated
    public EnableAccountDetails getEnableAccountDetails() {
        return enableAccountDetails;
    }

    @Generated
    public void setEnableAccountDetails(EnableAccountDetails enableAccountDetails) {
        this.enableAccountDetails = enableAccountDetails;
    }

}
