/*
 * Exposes the accounts held in the shared AddressBook singleton as assets. Add and update both
 * store through addAccount, and remove deletes every account that a search finds. Each public
 * method first calls updateAddressBook to fetch the book lazily. Results are narrowed by
 * isAccepted, and the cruder passes itself to the book as the AddressFilter for bulk lookups.
 * setAccountType builds up the set of accepted types, and while that set is null every account
 * passes.
 */
package zalmerio.eye.media.assets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.OldAssetIdParser;
import zalmerio.core.assets.cruder.AbstractAssetCruder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.AddressFilter;
import zalmerio.eye.util.StringUtil;

public class AccountsAssetCruder extends AbstractAssetCruder<Account> implements AddressFilter {

    /**
     * Null until the first call to updateAddressBook, then holds AddressBook.getInstance.
     */
    protected AddressBook addressBook = null;

    @Getter
    @Setter
    protected Set<String> accountFilterTypes = null;


    /**
     * Must run before any use of addressBook, which is why each public method calls it first.
     */
    protected void updateAddressBook() {
        if (addressBook == null) { // init address book
            addressBook = AddressBook.getInstance();
        }
    }

    /**
     * Add the given asset to the cruder
     *
     * @param asset
     */
    @Override
    public void addAsset(Account asset) {
        updateAddressBook();
        addressBook.addAccount(asset);
    }

    /**
     * Update asset in the cruder
     *
     * @param asset
     */
    @Override
    public void updateAsset(Account asset) {
        updateAddressBook();
        addressBook.addAccount(asset);
    }


    /**
     * Remove asset from cruder
     *
     * @param filter - AssetFilter
     * @return always true.
     */
    @Override
    public boolean removeAsset(AssetFilter filter) {
        updateAddressBook();
        // Removal goes through the search, so the type restriction applies here too: accounts of a
        // rejected type are left in the book.
        Collection<Account> col = assetsSearch(filter);
        if (col != null) {
            for (Account asset : col) {
                addressBook.removeAccount(asset.getId());
            }
        }

        return true;
    }


    /**
     * Search for accounts by filter
     *
     * @param filter - AssetFilter
     * @return The matching accounts
     */
    @Override
    public Collection<Account> assetsSearch(AssetFilter filter) {

        updateAddressBook();

        boolean isDirectFilter = false;

        if (StringUtil.isNotEmpty(filter.getAssetId())) {
            isDirectFilter = true;
            String assetId = filter.getAssetId();
            // An id containing "--" goes through OldAssetIdParser, and only its basicId is used
            // for the lookup.
            if (assetId.contains("--")) {
                OldAssetIdParser.AssetIdParseResponse parse = OldAssetIdParser.DEFAULT_PARSER.parse(assetId);
                assetId = parse.basicId();
            }
            Account accountById = addressBook.getAccountById(assetId);

            // A missing or rejected account does not return here; control falls through to the
            // name check, and because isDirectFilter is now set, the result ends up empty unless
            // the name matches or isAll is set.
            if ((accountById != null) && isAccepted(accountById)) {
                return Collections.singletonList(accountById);
            }
        }

        // Unlike the id, the name is only checked for null, so an empty name still counts as a
        // direct filter.
        if (filter.getAssetName() != null) {
            isDirectFilter = true;
            Account accountByName = addressBook.getAccountByName(filter.getAssetName());

            if ((accountByName != null) && isAccepted(accountByName)) {
                return Collections.singletonList(accountByName);
            }
        }

        // get all accounts
        if (filter.isAll()) {
            // isAll wins over a failed direct lookup: if an id is given but not found and isAll is
            // true, every accepted account is returned.
            return addressBook.getAccountsByFilter(this);
        }

        // search accounts that fit to the filter
        if (!isDirectFilter) {
            // The accept(filter) scan runs only when neither an id nor a name was given.
            List<Account> allAccountList = addressBook.getAccountsByFilter(this);

            if (allAccountList != null) {
                List<Account> list = new ArrayList<Account>();

                for (Account account : allAccountList) {
                    if (account.accept(filter)) {
                        list.add(account);
                    }
                }

                return list;
            }
        }


        // Reached when a direct lookup failed without isAll, or when the book returned null for
        // the scan.
        return Collections.emptyList();
    }


    /**
     * Search for asset by id
     *
     * @param id - The asset id
     * @return The asset
     */
    @Override
    public Account assetSearch(String id) {

        // A null id returns null without initializing the address book.
        if (id != null) {
            updateAddressBook();
            Account accountById = addressBook.getAccountById(id);

            if ((accountById != null) && isAccepted(accountById)) {
                return accountById;
            }
        }

        return null;
    }


    public void setAccountType(String accountType) {

        // An empty type is ignored, so a null set stays null and every account is still accepted.
        if (StringUtil.isEmpty(accountType)) {
            return;
        }

        if (accountFilterTypes == null) {
            accountFilterTypes = new HashSet<String>();
        }


        // Types accumulate: calls with "A" and then "B" accept both, and nothing here removes one.
        accountFilterTypes.add(accountType);
    }


    @Override
    public boolean isAccepted(Account acc) {
        // With the set {"X"}, an account passes if type() is "X" or its class is named X; with a
        // null set every account passes.
        return (accountFilterTypes != null) ? accountFilterTypes
                .contains(acc.type()) || accountFilterTypes.contains(acc.getClass().getSimpleName()) : true;
    }


}
