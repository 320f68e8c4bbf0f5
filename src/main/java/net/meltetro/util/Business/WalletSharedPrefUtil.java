/*
 * Moves wallet settings between the XunApplication object and a table reached through
 * WalletSharePreferencesDBHelper, mostly matching rows by accountID. createWalletSharePrefDB
 * inserts a row with a random UUID id. updateSharedPrefForExistingAccount and
 * updateAddressnKeySharedPrefForDB rewrite the row for the current account, and checkNewAccount
 * tells whether such a row exists yet. loadDataFromSharedPref reads the row back and copies it
 * into the application through insertDataToWalletSharedPref, while newSetSharedPref resets the
 * application to defaults without touching the table. Every table method except
 * createWalletSharePrefDB catches and logs exceptions rather than throwing, returning a fallback
 * value where it has a result.
 */
package net.meltetro.util.Business;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import net.meltetro.XunApplication;
import net.meltetro.helper.WalletSharePreferencesDBHelper;

public class WalletSharedPrefUtil {

    private static final String TAG = WalletSharedPrefUtil.class.getSimpleName();

    // Returns true when no stored row exists for the given account.
    public static boolean checkNewAccount(Context context, String accountID) {

        Log.d(TAG, "checkNewAccount: accountID->" + accountID);

        try {

            // Only the accountID column is requested, since the method cares only whether any row
            // matches; the double-brace form builds an anonymous ArrayList subclass holding that
            // one name.
            ArrayList<String> columnNameArrayList = new ArrayList<String>() {{
                add("accountID");
            }};

            // The account ID is placed inside a quoted SQL literal with each single quote doubled,
            // so an ID of O'Neil becomes 'O''Neil' in the WHERE text; String.valueOf turns a null
            // ID into the four letters null, which then match only that literal text.
            ArrayList<WalletSharePref> walletSharePrefArrayList = new WalletSharePreferencesDBHelper(
                    context).selectWalletSharedPrefTable(columnNameArrayList, "accountID = '" + String.valueOf(accountID).replace("'", "''") + "'", null, null, null);

            if (!walletSharePrefArrayList.isEmpty()) {
                Log.d(TAG, "checkNewAccount: accountID->" + walletSharePrefArrayList.get(0).getAccountID());
            }

            return walletSharePrefArrayList.isEmpty();
        } catch (Exception e) {
            Log.d(TAG, "checkNewAccount: e->" + e.getMessage());
        }

        // Reached only when the select throws; false here means a failed lookup is reported as an
        // existing account, not a new one.
        return false;
    }

    /**
     * Finds the account that owns a crypto address by selecting only accountID for rows whose
     * cryptoPrivateAddress equals the argument, escaped the same way as in checkNewAccount, and
     * returning the first row's value. No match and any exception both give the empty string, so
     * callers cannot tell the two apart.
     */
    public static String selectWalletSharedPrefData(Context context, String cryptoPrivateAddress) {

        ArrayList<String> columnNameArrayList = new ArrayList<String>() {{
            add("accountID");
        }};

        try {
            ArrayList<WalletSharePref> walletSharePrefArrayList = new WalletSharePreferencesDBHelper(
                    context)
                    .selectWalletSharedPrefTable(columnNameArrayList, "cryptoPrivateAddress = '" + String.valueOf(cryptoPrivateAddress).replace("'", "''") + "'",
                            null, null, null);

            if (!walletSharePrefArrayList.isEmpty()) {
                // When several rows share the address, the first one the helper returns wins.
                return walletSharePrefArrayList.get(0).getAccountID();
            }

        } catch (Exception e) {
            Log.d(TAG, "selectWalletSharedPrefData: e->" + e.getMessage());
        }

        return "";
    }

    /**
     * Builds a record from the application's current values and inserts it as a new row. It does
     * not check for an existing row with the same accountID. Unlike the other table methods it has
     * no try/catch, so exceptions from the helper or the getters reach the caller.
     */
    public static void createWalletSharePrefDB(Context context, XunApplication xunApplication) {

        WalletSharePreferencesDBHelper walletSharedPrefDBHelper = new WalletSharePreferencesDBHelper(
                context);
        WalletSharePref walletSharePref = new WalletSharePref();

        // A new random UUID is drawn on every call, so each insert gets a distinct id even for the
        // same account.
        final String uuid = UUID.randomUUID().toString();

        Log.d(TAG, "createWalletSharePrefDB: uuid->" + uuid);
        Log.d(TAG, "createWalletSharePrefDB: accountId->" + xunApplication.getAccountID());
        Log.d(TAG, "createWalletSharePrefDB: setPrivateKeyBackup->" + xunApplication.getHasPrivateKeyBackup());
        Log.d(TAG, "createWalletSharePrefDB: setUsername->" + xunApplication.getUsername());
        Log.d(TAG, "createWalletSharePrefDB: setAuthWalletOpen->" + xunApplication.getAuthWalletOpen());
        Log.d(TAG, "createWalletSharePrefDB: walletAccessGranted->" + xunApplication.walletAccessGranted);
        Log.d(TAG, "createWalletSharePrefDB: getAuthWalletTransaction->" + xunApplication.getAuthWalletTransaction());
        Log.d(TAG, "createWalletSharePrefDB: getWalletVerified->" + xunApplication.getWalletVerified());
        Log.d(TAG, "createWalletSharePrefDB: creatingWalletFlag->" + xunApplication.creatingWalletFlag);
        Log.d(TAG, "createWalletSharePrefDB: walletCanAcceptAuthenticate->" + xunApplication.walletCanAcceptAuthenticate);
        Log.d(TAG, "createWalletSharePrefDB: getWalletEmail->" + xunApplication.getWalletEmail());
        Log.d(TAG, "createWalletSharePrefDB: getCryptoPrivateAddress->" + xunApplication.getCryptoPrivateAddress());

        walletSharePref.setId(uuid);
        walletSharePref.setAccountID(xunApplication.getAccountID());
        walletSharePref.setPrivateKeyBackup(xunApplication.getHasPrivateKeyBackup());
        walletSharePref.setUsername(xunApplication.getUsername());
        walletSharePref.setAuthWalletOpen(xunApplication.getAuthWalletOpen());
        walletSharePref.setWalletAccessGranted(xunApplication.walletAccessGranted);
        walletSharePref.setAuthWalletTransaction(xunApplication.getAuthWalletTransaction());
        walletSharePref.setWalletVerified(xunApplication.getWalletVerified());
        walletSharePref.setCreatingWalletFlag(xunApplication.creatingWalletFlag);
        walletSharePref.setWalletCanAcceptAuthenticate(xunApplication.walletCanAcceptAuthenticate);
        walletSharePref.setWalletEmail(xunApplication.getWalletEmail());
        walletSharePref.setCryptoPrivateAddress(xunApplication.getCryptoPrivateAddress());
        walletSharePref.setCryptoPrivateKey(xunApplication.getCryptoPrivateKey());
        walletSharePref.setMyqr(xunApplication.getMyQR());
        walletSharePref.setTransactionCallbackURL(xunApplication.getTransactionCallbackURL());

        walletSharedPrefDBHelper.insertWalletSharedPrefTable(walletSharePref);
    }


    /**
     * Rewrites the stored row for the application's current accountID with its present values;
     * exceptions are caught and logged, so the caller gets no signal whether the update ran or
     * matched any row.
     */
    public static void updateSharedPrefForExistingAccount(Context context, XunApplication xunApplication) {
        WalletSharePreferencesDBHelper walletSharedPrefDBHelper;

        Log.d(TAG, "updateSharedPrefForExistingAccount: accountID->" + xunApplication.getAccountID());

        try {

            Log.d(TAG, "updateSharedPrefForExistingAccount: setPrivateKeyBackup->" + xunApplication.getHasPrivateKeyBackup());
            Log.d(TAG, "updateSharedPrefForExistingAccount: setUsername->" + xunApplication.getUsername());
            Log.d(TAG, "updateSharedPrefForExistingAccount: setAuthWalletOpen->" + xunApplication.getAuthWalletOpen());
            Log.d(TAG, "updateSharedPrefForExistingAccount: walletAccessGranted->" + xunApplication.walletAccessGranted);
            Log.d(TAG, "updateSharedPrefForExistingAccount: getAuthWalletTransaction->" + xunApplication.getAuthWalletTransaction());
            Log.d(TAG, "updateSharedPrefForExistingAccount: getWalletVerified->" + xunApplication.getWalletVerified());
            Log.d(TAG, "updateSharedPrefForExistingAccount: creatingWalletFlag->" + xunApplication.creatingWalletFlag);
            Log.d(TAG, "updateSharedPrefForExistingAccount: walletCanAcceptAuthenticate->" + xunApplication.walletCanAcceptAuthenticate);
            Log.d(TAG, "updateSharedPrefForExistingAccount: getWalletEmail->" + xunApplication.getWalletEmail());
            Log.d(TAG, "updateSharedPrefForExistingAccount: getCryptoPrivateAddress->" + xunApplication.getCryptoPrivateAddress());

            // id and accountID are left at their empty-string defaults on this object; the target
            // row is picked by the where clause below, not by these fields.
            WalletSharePref walletSharePref = new WalletSharePref();
            walletSharePref.setPrivateKeyBackup(xunApplication.getHasPrivateKeyBackup());
            walletSharePref.setUsername(xunApplication.getUsername());
            walletSharePref.setAuthWalletOpen(xunApplication.getAuthWalletOpen());
            walletSharePref.setWalletAccessGranted(xunApplication.walletAccessGranted);
            walletSharePref.setAuthWalletTransaction(xunApplication.getAuthWalletTransaction());
            walletSharePref.setWalletVerified(xunApplication.getWalletVerified());
            walletSharePref.setCreatingWalletFlag(xunApplication.creatingWalletFlag);
            walletSharePref.setWalletCanAcceptAuthenticate(xunApplication.walletCanAcceptAuthenticate);
            walletSharePref.setWalletEmail(xunApplication.getWalletEmail());
            walletSharePref.setCryptoPrivateAddress(xunApplication.getCryptoPrivateAddress());
            walletSharePref.setCryptoPrivateKey(xunApplication.getCryptoPrivateKey());
            walletSharePref.setMyqr(xunApplication.getMyQR());
            walletSharePref.setTransactionCallbackURL(xunApplication.getTransactionCallbackURL());

            walletSharedPrefDBHelper = new WalletSharePreferencesDBHelper(context);
            // Unlike the selects, the account ID is passed as a bound ? argument, so no quote
            // escaping is needed here.
            walletSharedPrefDBHelper.updateWalletSharedPrefTable(walletSharePref, "accountID = ?",
                    new String[]{xunApplication.getAccountID()});
        } catch (Exception e) {
            Log.d(TAG, "updateSharedPrefForExistingAccount: e->" + e.getMessage());
        }
    }

    /**
     * Same pattern as updateSharedPrefForExistingAccount, but the record carries only the crypto
     * address and key, and it is written through the helper's separate
     * updateAddressnKeyWalletSharedPrefTable method.
     */
    public static void updateAddressnKeySharedPrefForDB(Context context, XunApplication xunApplication) {
        WalletSharePreferencesDBHelper walletSharedPrefDBHelper;

        Log.d(TAG, "updateAddressnKeySharedPrefForDB: accountID->" + xunApplication.getAccountID());

        try {

            Log.d(TAG, "updateAddressnKeySharedPrefForDB: getCryptoPrivateAddress->" + xunApplication.getCryptoPrivateAddress());

            WalletSharePref walletSharePref = new WalletSharePref();
            walletSharePref.setCryptoPrivateAddress(xunApplication.getCryptoPrivateAddress());
            walletSharePref.setCryptoPrivateKey(xunApplication.getCryptoPrivateKey());

            walletSharedPrefDBHelper = new WalletSharePreferencesDBHelper(context);
            walletSharedPrefDBHelper.updateAddressnKeyWalletSharedPrefTable(walletSharePref, "accountID = ?",
                    new String[]{xunApplication.getAccountID()});
        } catch (Exception e) {
            Log.d(TAG, "updateAddressnKeySharedPrefForDB: e->" + e.getMessage());
        }
    }


    // Returns true when no stored row was loaded or the query failed; otherwise copies the stored values into the application.
    public static boolean loadDataFromSharedPref(Context context, XunApplication xunApplication) {

        try {

            // Every stored column except id is requested, including accountID, username,
            // filterFlag and lastQRAddressListing, which the copy step below does not transfer
            // into the application.
            ArrayList<String> columnNameArrayList = new ArrayList<String>() {{
                add("accountID");
                add("privateKeyBackup");
                add("username");
                add("authWalletOpen");
                add("walletAccessGranted");
                add("authWalletTransaction");
                add("walletVerified");
                add("creatingWalletFlag");
                add("walletCanAcceptAuthenticate");
                add("walletEmail");
                add("cryptoPrivateAddress");
                add("cryptoPrivateKey");
                add("filterFlag");
                add("myqr");
                add("lastQRAddressListing");
                add("transactionCallbackURL");
            }};

            ArrayList<WalletSharePref> walletSharePrefArrayList = new WalletSharePreferencesDBHelper(
                    context).selectWalletSharedPrefTable(columnNameArrayList, "accountID = '" +
                    String.valueOf(xunApplication.getAccountID()).replace("'", "''") + "'", null, null, null);

            if (!walletSharePrefArrayList.isEmpty()) {
                Log.d(TAG, "loadDataFromSharedPref: accountID->" +
                        walletSharePrefArrayList.get(0).getAccountID());

                // Runs only with a non-empty list, which insertDataToWalletSharedPref requires
                // because it reads element 0 unconditionally.
                insertDataToWalletSharedPref(xunApplication, walletSharePrefArrayList);
            }

            // Returns false after a successful copy and true when no row matched, so true means
            // the application kept its previous values.
            return walletSharePrefArrayList.isEmpty();
        } catch (Exception e) {
            // On failure true is returned, since nothing was copied into the application.
            Log.d(TAG, "loadDataFromSharedPref: e->" + e.getMessage());
        }

        return true;
    }


    /**
     * Returns the stored private key for the application's account, selecting just the address and
     * key columns; the first matching row wins, and no match or an exception yields the empty
     * string.
     */
    public static String loadPrivateKeyFromDB(Context context, XunApplication xunApplication) {

        try {

            ArrayList<String> columnNameArrayList = new ArrayList<String>() {{
                add("cryptoPrivateAddress");
                add("cryptoPrivateKey");
            }};

            ArrayList<WalletSharePref> walletSharePrefArrayList = new WalletSharePreferencesDBHelper(
                    context).selectWalletSharedPrefTable(columnNameArrayList, "accountID = '" +
                    String.valueOf(xunApplication.getAccountID()).replace("'", "''") + "'", null, null, null);

            if (!walletSharePrefArrayList.isEmpty()) {
                Log.d(TAG, "loadDataFromSharedPref: accountID->" +
                        walletSharePrefArrayList.get(0).getAccountID());

                return walletSharePrefArrayList.get(0).getCryptoPrivateKey();
            }

        } catch (Exception e) {
            Log.d(TAG, "loadDataFromSharedPref: e->" + e.getMessage());
        }

        return "";
    }


    /**
     * Copies the first row's values into the application; the list must be non-empty or get(0)
     * throws IndexOutOfBoundsException. Only twelve fields move across, so the application's
     * accountID and username are left as they were.
     */
    private static void insertDataToWalletSharedPref(XunApplication xunApplication, ArrayList<WalletSharePref> walletSharePrefArrayList) {
        xunApplication.setHasPrivateKeyBackup(walletSharePrefArrayList.get(0).getPrivateKeyBackup());
        xunApplication.setAuthWalletOpen(walletSharePrefArrayList.get(0).getAuthWalletOpen());
        // These three flags are assigned to application fields directly instead of through
        // setters.
        xunApplication.walletAccessGranted = walletSharePrefArrayList.get(0).getWalletAccessGranted();
        xunApplication.setAuthWalletTransaction(walletSharePrefArrayList.get(0).getAuthWalletTransaction());
        xunApplication.setWalletVerified(walletSharePrefArrayList.get(0).getWalletVerified());
        xunApplication.creatingWalletFlag = walletSharePrefArrayList.get(0).getCreatingWalletFlag();
        xunApplication.walletCanAcceptAuthenticate = walletSharePrefArrayList.get(0).getWalletCanAcceptAuthenticate();
        xunApplication.setWalletEmail(walletSharePrefArrayList.get(0).getWalletEmail());
        xunApplication.setCryptoPrivateAddress(walletSharePrefArrayList.get(0).getCryptoPrivateAddress());
        xunApplication.setCryptoPrivateKey(walletSharePrefArrayList.get(0).getCryptoPrivateKey());
        xunApplication.setMyQR(walletSharePrefArrayList.get(0).getMyqr());
        xunApplication.setTransactionCallbackURL(walletSharePrefArrayList.get(0).getTransactionCallbackURL());

    }


    // Resets the wallet preferences of the application to their defaults.
    public static void newSetSharedPref(XunApplication xunApplication) {
        // Only the application object changes; no row is written, so the defaults persist only
        // after a later insert or update call.
        xunApplication.setHasPrivateKeyBackup(false);
        xunApplication.setAuthWalletOpen(true);
        xunApplication.walletAccessGranted = false;
        xunApplication.setAuthWalletTransaction(true);
        xunApplication.setWalletVerified(true);
        xunApplication.creatingWalletFlag = false;
        xunApplication.walletCanAcceptAuthenticate = true;
        xunApplication.setWalletEmail("");
        xunApplication.setCryptoPrivateAddress("");
        xunApplication.setCryptoPrivateKey("");
        xunApplication.setMyQR("");
        xunApplication.setTransactionCallbackURL("");
    }
}
