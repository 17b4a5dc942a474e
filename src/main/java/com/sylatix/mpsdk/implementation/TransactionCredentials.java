package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Credentials of a transaction: the ATC and the encrypted IDN, MD and UMD
 * 
 */
public class TransactionCredentials {

	/**
	 * The log instance.
	 */
	private LogUtils mLogUtils = LogUtils.getInstance("SDK | "
			+ TransactionCredentials.class.getName());
	
	/**
	 * The transaction atc value
	 */
	private byte[] mAtc;

	/**
	 * The encrypted idn
	 */
	private byte[] mEncryptedIdn;

	/**
	 * The encrypted md
	 */
	private byte[] mEncryptedMd;

	/**
	 * The encrypted umd
	 */
	private byte[] mEncryptedUmd;
	

	/**
	 * Instantiates a new transaction credentials.
	 * 
	 * @param atc
	 *            the atc value
	 * @param encryptedIdn
	 *            the encrypted idn
	 * @param encryptedMd
	 *            the encrypted md
	 * @param encryptedUmd
	 *            the encrypted umd
	 * 
	 */
	public TransactionCredentials(byte[] atc, byte[] encryptedIdn,
			byte[] encryptedMd, byte[] encryptedUmd) {
		// Every field goes through ByteArrayUtils.arrayCopy; wipe() clears whatever these fields
		// hold.
		this.mAtc = ByteArrayUtils.arrayCopy(atc);
		this.mEncryptedIdn = ByteArrayUtils.arrayCopy(encryptedIdn);
		this.mEncryptedMd = ByteArrayUtils.arrayCopy(encryptedMd);
		this.mEncryptedUmd = ByteArrayUtils.arrayCopy(encryptedUmd);
	}

	/**
	 * Gets the atc
	 * 
	 * @return the atc, or -1 if it cannot be read
	 */
	public int getAtc() {
		// The initial 0 is only returned if the conversion below succeeds and overwrites it.
		int atc = 0;
		try{
			// The (int) cast keeps only the low 32 bits of the long, so 0x100000005L becomes 5.
			atc = (int) ByteArrayUtils.longFromByteArray(this.mAtc);
		}
    	catch(IllegalArgumentException e){
    		// -1 marks an ATC that could not be read, so callers must test for it before using the
    		// value.
    		mLogUtils.errorLog(e,"Error in get atc value");
    		return -1;
    	}
    	
    	return atc;
		
		
	}
	
	/**
	 * Gets the atc raw
	 * 
	 * @return the atc
	 */
	public byte[] getRawAtc() {
		mLogUtils.beginLog("getRawAtc");
		mLogUtils.debugLog("atc= " + Utils.fromByteArrayToHexString(this.mAtc));
		mLogUtils.endLog("getRawAtc");
		// The field itself is returned, so wipe() clears the caller's array as well.
		return this.mAtc;
	}

	/**
	 * Gets the encrypted idn
	 * 
	 * @return the encrypted idn
	 */
	public byte[] getEncryptedIdn() {
		mLogUtils.beginLog("getEncryptedIdn");
		mLogUtils.debugLog("EncryptedIdn= " + Utils.fromByteArrayToHexString(this.mEncryptedIdn));
		mLogUtils.endLog("getEncryptedIdn");
		return this.mEncryptedIdn;
	}

	/**
	 * Gets the encrypted md
	 * 
	 * @return the encrypted md
	 */
	public byte[] getEncryptedMd() {
		mLogUtils.beginLog("getEncryptedMd");
		mLogUtils.debugLog("EncryptedMd= " + Utils.fromByteArrayToHexString(this.mEncryptedMd));
		mLogUtils.endLog("getEncryptedMd");
		return this.mEncryptedMd;
	}

	/**
	 * Gets the encrypted umd
	 * 
	 * @return the encrypted umd
	 */
	public byte[] getEncryptedUmd() {
		mLogUtils.beginLog("getEncryptedUmd");
		mLogUtils.debugLog("EncryptedUmd= " + Utils.fromByteArrayToHexString(this.mEncryptedUmd));
		mLogUtils.endLog("getEncryptedUmd");
		return this.mEncryptedUmd;
	}

	/**
	 * It erases the transaction credentials from memory. This operation cannot
	 * be reverted.
	 */
	public void wipe() {
		mLogUtils.beginLog("wipe");
		// The arrays are cleared in place, and the getters keep returning these same arrays
		// afterwards.
		ByteArrayUtils.clearByteArray(mAtc);
		ByteArrayUtils.clearByteArray(mEncryptedIdn);
		ByteArrayUtils.clearByteArray(mEncryptedMd);
		ByteArrayUtils.clearByteArray(mEncryptedUmd);
		mLogUtils.endLog("wipe");
	}
}
