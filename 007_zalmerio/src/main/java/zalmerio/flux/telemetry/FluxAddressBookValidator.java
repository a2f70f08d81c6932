/*
 * Blocks removing or disabling an account while any data sync from DataSyncManager.listAll uses it
 * as a source or destination account. Both hooks throw IllegalArgumentException before the change.
 */
package zalmerio.flux.telemetry;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBookValidator;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;

/**
 * Refuses to remove or disable an account that a data sync uses
 */
public class FluxAddressBookValidator implements AddressBookValidator {

    @Override
    public void beforeRemoveAccount(Account account) throws IllegalArgumentException {
        check(account, "removed");
    }

    @Override
    public void beforeDisableAccount(Account account) throws IllegalArgumentException {
        check(account, "disabled");
    }

    private void check(Account account, String action) {
        // The loop stops at the first data sync found using the account. The message names the
        // account, that data sync and the blocked action.
        for (DataSync dataSync : DataSyncManager.getInstance().listAll()) {
            if (dataSync.getSourceAccount(account.getId()).isPresent()
                    || dataSync.getDestinationAccount(account.getId()).isPresent()) {
                throw new IllegalArgumentException(String.format("Account %s is used by data sync %s and cannot be %s",
                        account.getAccountName(), dataSync.getName(), action));
            }
        }
    }
}
