/*
 * Holds one transaction log entry immutably: card id, unpredictable number, ATC, cryptogram and
 * its format, two device state flags, date, amount, currency and timestamp. The constructor keeps
 * the given cryptogram only for the two format constants declared here. For any other format it
 * stores an 8-byte array of zeros instead.
 */
package com.sylatix.upgrade.models;

public class V106TransactionLogWithApplicationCryptogram {
	/**
	 * Size of the zero-filled array stored in place of the cryptogram when the format is neither
	 * constant below.
	 */
	private static final int CRYPTOGRAM_LENGTH = 8;

	public static final byte FORMAT_MCHIP = 1;
	public static final byte FORMAT_PPMC_DSRP = 3;

	private final String mDigitizedCardId;
	private final byte[] mUnpredictableNumber;
	private final byte[] mAtc;
	private final byte mCryptogramFormat;
	private final byte[] mApplicationCryptogram;
	private final boolean mHostingMeJailbroken;
	private final boolean mRecentAttack;
	private final byte[] mDate;
	private final byte[] mAmount;
	private final byte[] mCurrencyCode;
	private final String timestamp;

	public V106TransactionLogWithApplicationCryptogram(String digitizedCardId, byte[] unpredictableNumber, byte[] atc,
													   byte cryptogramFormat, byte[] applicationCryptogram, boolean hostingMeJailbroken,
													   boolean recentAttack, byte[] date, byte[] amount, byte[] currencyCode, String timestamp) {
		mDigitizedCardId = digitizedCardId;
		mUnpredictableNumber = unpredictableNumber;
		mAtc = atc;
		mCryptogramFormat = cryptogramFormat;
		// Example: format 1 or 3 keeps the passed array. Format 2 stores a fresh new byte[8] of
		// zeros and ignores the argument, so a null cryptogram is harmless for such formats.
		if (cryptogramFormat == FORMAT_MCHIP || cryptogramFormat == FORMAT_PPMC_DSRP) {
			mApplicationCryptogram = applicationCryptogram;
		} else {
			mApplicationCryptogram = new byte[CRYPTOGRAM_LENGTH];
		}
		mHostingMeJailbroken = hostingMeJailbroken;
		mRecentAttack = recentAttack;
		// Date, amount and currency arrays are stored by reference and returned unchanged by their
		// getters, with no length or null checks.
		mDate = date;
		mAmount = amount;
		mCurrencyCode = currencyCode;
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public byte getCryptogramFormat() {
		return mCryptogramFormat;
	}

	public byte[] getDate() {
		return mDate;
	}

	public byte[] getAmount() {
		return mAmount;
	}

	public byte[] getCurrencyCode() {
		return mCurrencyCode;
	}

	public String getDigitizedCardId() {
		return mDigitizedCardId;
	}

	public byte[] getAtc() {
		return mAtc;
	}

	public byte[] getUnpredictableNumber() {
		return mUnpredictableNumber;
	}

	public boolean isHostingMeJailbroken() {
		return mHostingMeJailbroken;
	}

	public boolean isRecentAttack() {
		return mRecentAttack;
	}
}
