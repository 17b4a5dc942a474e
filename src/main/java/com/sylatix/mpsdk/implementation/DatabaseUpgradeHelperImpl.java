/*
 * Turns raw upgrade values into serialized byte records. Each serialize method logs its arguments,
 * builds a SingleUseKeyImpl or TransactionLogImpl from them and hands that object to the class's
 * static serialize, returning the resulting bytes. Neither serializer uses the crypto component or
 * the MPA key given to the constructor; those are only held and returned through their getters.
 * Nothing changes after construction, so the methods can be called in any order.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * DatabaseUpgradeHelper
 */
public class DatabaseUpgradeHelperImpl implements DatabaseUpgradeHelper {
	
	/**
	 * Returned as is by getDatabaseUpgradeCrypto; this class never calls it.
	 */
	private final DatabaseUpgradeCrypto mDatabaseUpgradeCrypto;
	private final byte[] mMpaKey;
	
	private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + DatabaseUpgradeHelperImpl.class.getName());

	public DatabaseUpgradeHelperImpl(DatabaseUpgradeCrypto databaseUpgradeCrypto, byte[] mpaKey){
		mDatabaseUpgradeCrypto = databaseUpgradeCrypto;
		mMpaKey = mpaKey;
	}
	
	@Override
	public byte[] serializeTransactionCredential(String name, byte[] suk,
            byte[] umdCl, byte[] umdRp, byte[] ltmdCl, byte[] ltmdRp, byte[] ltUmdCl, byte[] ltUmdRp, byte[] idnCl, int idnRp, byte[] xorLutCl) {
		mLogUtils.beginLog("serializeTransactionCredential");
    	// Array arguments are logged by length only, with a null array shown as 0. The last three
    	// values are logged in full.
    	mLogUtils.debugLog("id= " + name);
    	mLogUtils.debugLog("sukInfo length= " + (suk == null ? 0 : suk.length));
    	mLogUtils.debugLog("sukContactlessUmd length= " + (umdCl == null ? 0 : umdCl.length));
    	mLogUtils.debugLog("sukRemotePaymentUmd length= " + (umdRp == null ? 0 : umdRp.length));
    	mLogUtils.debugLog("sessionKeyContactlessMd length= " + (ltmdCl == null ? 0 : ltmdCl.length));
    	mLogUtils.debugLog("sessionKeyRemotePaymentMd length= " + (ltmdRp == null ? 0 : ltmdRp.length));
    	mLogUtils.debugLog("sessionKeyContactlessUmd length= " + (ltUmdCl == null ? 0 : ltUmdCl.length));
    	mLogUtils.debugLog("sessionKeyRemotePaymentUmd length= " + (ltUmdRp == null ? 0 : ltUmdRp.length));
    	mLogUtils.debugLog("idn= " + Utils.fromByteArrayToHexString(idnCl));
    	mLogUtils.debugLog("atc= " + idnRp);
    	mLogUtils.debugLog("hash= " + Utils.fromByteArrayToHexString(xorLutCl));
		// The arguments reach the constructor in the order they arrive here, so any change to this
		// parameter order must also be made in SingleUseKeyImpl's constructor.
		SingleUseKeyImpl singleUseKey = new SingleUseKeyImpl(name, suk,
				umdCl, umdRp, ltmdCl, ltmdRp, ltUmdCl, ltUmdRp, idnCl, idnRp, xorLutCl);
		byte[] data = SingleUseKeyImpl.serialize(singleUseKey);
		// A null result is logged as length 0 and is still returned to the caller.
		mLogUtils.debugLog("serializeTransactionCredential  data length= " + (data == null ? 0 : data.length));
		mLogUtils.endLog("serializeTransactionCredential");
		return data;
	}

	@Override
	public byte[] serializeTransactionLog(String cardId,
			byte[] unpredictableNumber, long date, long amount,
			int currencyCode, byte cryptogramFormat, byte[] encryptedCryptoData) {
		mLogUtils.beginLog("serializeTransactionLog");
		mLogUtils.debugLog("tokenUniqueReference= " + cardId);
		mLogUtils.debugLog("unpredictableNumber= " + Utils.fromByteArrayToHexString(unpredictableNumber));
		mLogUtils.debugLog("date= " + date);
		mLogUtils.debugLog("amount= " + amount);
		mLogUtils.debugLog("currencyCode= " + currencyCode);
		// The single cryptogram format byte is wrapped in a one-element array so the same hex
		// helper can print it.
		mLogUtils.debugLog("cryptogramFormat= " + Utils.fromByteArrayToHexString(new byte[]{cryptogramFormat}));
		mLogUtils.debugLog("transactionId= " + Utils.fromByteArrayToHexString(encryptedCryptoData));
		// Every argument, including date and amount, is passed straight through without checks.
		TransactionLogImpl transactionLog = new TransactionLogImpl(cardId,
				unpredictableNumber, date, amount, currencyCode, cryptogramFormat,
				encryptedCryptoData);
		byte[] data = TransactionLogImpl.serialize(transactionLog);
		mLogUtils.debugLog("serializeTransactionLog data= " + Utils.fromByteArrayToHexString(data));
		mLogUtils.endLog("serializeTransactionLog");
		return data;
	}

	@Override
	public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
		return mDatabaseUpgradeCrypto;
	}

	@Override
	public byte[] getMpaKey() {
		mLogUtils.beginLog("getMpaKey");
		// Concatenating the array prints the array object's default toString, not its bytes.
		mLogUtils.debugLog("MpaKey= " + mMpaKey);
		mLogUtils.endLog("getMpaKey");
		return mMpaKey;
	}

}
