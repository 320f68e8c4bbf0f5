/*
 * Plain data holder for one stored wallet settings row. WalletSharedPrefUtil fills it from the
 * application object before an insert or update through WalletSharePreferencesDBHelper. It also
 * receives it back from that helper's selects and copies the values into the application. Each
 * getter and setter only reads or writes its field, with no checks or conversions.
 */
package net.meltetro.util.Business;

public class WalletSharePref {

    /**
     * id, accountID, username, myqr, lastQRAddressListing and transactionCallbackURL start as
     * empty strings, whereas walletEmail, cryptoPrivateAddress and cryptoPrivateKey start as null,
     * so code reading a partly filled record must handle both.
     */
    String id = "";
    String accountID = "";
    /**
     * The flags are boxed Boolean rather than boolean, so each stays null until its setter is
     * called; unboxing an unset flag into a primitive, for example in an if condition, throws
     * NullPointerException.
     */
    Boolean privateKeyBackup;
    String username = "";
    Boolean authWalletOpen;
    Boolean walletAccessGranted;
    Boolean authWalletTransaction;
    Boolean walletVerified;
    Boolean creatingWalletFlag;
    Boolean walletCanAcceptAuthenticate;
    String walletEmail;
    String cryptoPrivateAddress;
    String cryptoPrivateKey;
    /**
     * filterFlag and lastQRAddressListing are never set on the insert and update paths of
     * WalletSharedPrefUtil, so a record built there keeps null and the empty string for them.
     */
    Boolean filterFlag;
    String myqr = "";
    String lastQRAddressListing = "";
    String transactionCallbackURL = "";

    public String getId() {

        return id;
    }

    public void setId(String id) {

        this.id = id;
    }

    public String getAccountID() {

        return accountID;
    }

    public void setAccountID(String accountID) {

        this.accountID = accountID;
    }

    public Boolean getPrivateKeyBackup() {

        return privateKeyBackup;
    }

    public void setPrivateKeyBackup(Boolean privateKeyBackup) {

        this.privateKeyBackup = privateKeyBackup;
    }

    public String getUsername() {

        return username;
    }

    public void setUsername(String username) {

        this.username = username;
    }

    public Boolean getAuthWalletOpen() {

        return authWalletOpen;
    }

    public void setAuthWalletOpen(Boolean authWalletOpen) {

        this.authWalletOpen = authWalletOpen;
    }

    public Boolean getWalletAccessGranted() {

        return walletAccessGranted;
    }

    public void setWalletAccessGranted(Boolean walletAccessGranted) {

        this.walletAccessGranted = walletAccessGranted;
    }

    public Boolean getAuthWalletTransaction() {

        return authWalletTransaction;
    }

    public void setAuthWalletTransaction(Boolean authWalletTransaction) {

        this.authWalletTransaction = authWalletTransaction;
    }

    public Boolean getWalletVerified() {

        return walletVerified;
    }

    public void setWalletVerified(Boolean walletVerified) {

        this.walletVerified = walletVerified;
    }

    public Boolean getCreatingWalletFlag() {

        return creatingWalletFlag;
    }

    public void setCreatingWalletFlag(Boolean creatingWalletFlag) {

        this.creatingWalletFlag = creatingWalletFlag;
    }

    public Boolean getWalletCanAcceptAuthenticate() {

        return walletCanAcceptAuthenticate;
    }

    public void setWalletCanAcceptAuthenticate(Boolean walletCanAcceptAuthenticate) {

        this.walletCanAcceptAuthenticate = walletCanAcceptAuthenticate;
    }

    public String getWalletEmail() {

        return walletEmail;
    }

    public void setWalletEmail(String walletEmail) {

        this.walletEmail = walletEmail;
    }

    public String getCryptoPrivateAddress() {

        return cryptoPrivateAddress;
    }

    public void setCryptoPrivateAddress(String cryptoPrivateAddress) {

        this.cryptoPrivateAddress = cryptoPrivateAddress;
    }

    /**
     * Holds the private key as a plain String; WalletSharedPrefUtil copies it into and out of the
     * application object unchanged.
     */
    public String getCryptoPrivateKey() {

        return cryptoPrivateKey;
    }

    public void setCryptoPrivateKey(String cryptoPrivateKey) {

        this.cryptoPrivateKey = cryptoPrivateKey;
    }

    public Boolean getFilterFlag() {

        return filterFlag;
    }

    public void setFilterFlag(Boolean filterFlag) {

        this.filterFlag = filterFlag;
    }

    public String getMyqr() {

        return myqr;
    }

    public void setMyqr(String myqr) {

        this.myqr = myqr;
    }

    public String getLastQRAddressListing() {

        return lastQRAddressListing;
    }

    public void setLastQRAddressListing(String lastQRAddressListing) {

        this.lastQRAddressListing = lastQRAddressListing;
    }


    public String getTransactionCallbackURL() {

        return transactionCallbackURL;
    }

    public void setTransactionCallbackURL(String transactionCallbackURL) {

        this.transactionCallbackURL = transactionCallbackURL;
    }
}
