package net.meltetro.util;

import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;

/**
 * Signs raw wallet transactions (EIP-155, with the chain id) for the relay.
 */
public class TransactionEncryption {

    /**
     * Signs the transaction with the private key given as hex (with or without 0x) and returns
     * the signed transaction as 0x-prefixed hex.
     */
    public static String signTransaction(RawTransaction rawTransaction, int chainId, String privateKey) {
        Credentials credentials = Credentials.create(privateKey);
        byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, (long) chainId, credentials);
        return Numeric.toHexString(signedMessage);
    }
}
