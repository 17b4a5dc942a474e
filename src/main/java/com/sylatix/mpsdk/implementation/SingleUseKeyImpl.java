package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.json.JsonUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSONDeserializer;

/**
 * A Single Use Key with its SUK info, session keys, IDN, ATC and hash. It can
 * be serialized to and restored from JSON bytes.
 *
 */
public class SingleUseKeyImpl implements SingleUseKey {

	/**
	 * Log utility instance
	 */
	private LogUtils mLogUtils = LogUtils.getInstance("SDK | "
			+ SingleUseKeyImpl.class.getName());

	/**
	 * The unique identifier.
	 */
	private final String mId;

	/**
	 * The suk info
	 */
	private final byte[] mSukInfo;

	/**
	 * The suk contactless umd
	 */
	private final byte[] mSukContactlessUmd;
	
	/**
	 * The suk remote payment umd
	 */
	private final byte[] mSukRemotePaymentUmd;

	/**
	 * The session key contactless md
	 */
	private final byte[] mSessionKeyContactlessMd;
	
	/**
	 * The session key remote payment md
	 */
	private final byte[] mSessionKeyRemotePaymentMd;
	
	/**
	 * The Session key contactless umd
	 */
	private final byte[] mSessionKeyContactlessUmd;
	
	/**
	 * The Session key remote payment umd
	 */
	private final byte[] mSessionKeyRemotePaymentUmd;
	
	/**
	 * The Idn
	 */
	private final byte[] mIdn;

	/**
	 * The Atc value
	 */
	private final int mAtc;

	/**
	 * The mHash value
	 */
	private final byte[] mHash;

	/**
	 * Instantiates a new single use key.
	 * 
	 * @param id
	 *            the id
	 * @param sukInfo
	 *            the suk info
	 * @param sukContactlessUmd
	 *            the suk contactless umd
	 * @param sukRemotePaymentUmd
	 *            the suk remote payment umd
	 * @param sessionKeyContactlessMd
	 *            the session key contactless md
	 * @param sessionKeyRemotePaymentMd
	 *            the session key remote payment md
	 * @param sessionKeyContactlessUmd
	 *            the session key contactless umd
	 * @param sessionKeyRemotePaymentUmd
	 *            the session key remote payment umd
	 * @param idn
	 *            the idn
	 * @param atc
	 *            the atc
	 * @param hash
	 *            the hash value
	 */
	public SingleUseKeyImpl(String id, byte[] sukInfo,
			byte[] sukContactlessUmd, byte[] sukRemotePaymentUmd, byte[] sessionKeyContactlessMd,
			byte[] sessionKeyRemotePaymentMd, byte[] sessionKeyContactlessUmd, byte[] sessionKeyRemotePaymentUmd, byte[] idn, int atc, byte[] hash) {
		// id and atc are stored as given, while every array field goes through
		// ByteArrayUtils.arrayCopy; wipe() later clears whatever arrays these fields hold.
		this.mId = id;
		this.mSukInfo = ByteArrayUtils.arrayCopy(sukInfo);
		this.mSukContactlessUmd = ByteArrayUtils.arrayCopy(sukContactlessUmd);
		this.mSukRemotePaymentUmd = ByteArrayUtils.arrayCopy(sukRemotePaymentUmd);
		this.mSessionKeyContactlessMd = ByteArrayUtils.arrayCopy(sessionKeyContactlessMd);
		this.mSessionKeyRemotePaymentMd = ByteArrayUtils.arrayCopy(sessionKeyRemotePaymentMd);
		this.mSessionKeyContactlessUmd = ByteArrayUtils.arrayCopy(sessionKeyContactlessUmd);
		this.mSessionKeyRemotePaymentUmd = ByteArrayUtils.arrayCopy(sessionKeyRemotePaymentUmd);
		this.mIdn = ByteArrayUtils.arrayCopy(idn);
		this.mAtc = atc;
		this.mHash = ByteArrayUtils.arrayCopy(hash);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sylatix.mpsdk.componentinterface.SingleUseKey#getId()
	 */
	@Override
	public String getId() {
		mLogUtils.beginLog("getId");
		mLogUtils.debugLog("Id= " + this.mId);
		mLogUtils.endLog("getId");
		return this.mId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sylatix.mpsdk.componentinterface.SingleUseKey#getInfo()
	 */
	@Override
	public byte[] getInfo() {
		mLogUtils.beginLog("getInfo");
		mLogUtils.debugLog("SukInfo= "
				+ Utils.fromByteArrayToHexString(mSukInfo));
		mLogUtils.endLog("getInfo");
		// The stored array itself is returned, not a copy, so changes a caller makes reach this
		// key, and wipe() clears arrays that callers still hold.
		return this.mSukInfo;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.sylatix.mpsdk.componentinterface.SingleUseKey#getSukContactlessUmd()
	 */
	@Override
	public byte[] getSukContactlessUmd() {
		mLogUtils.beginLog("getSukContactlessUmd");
		mLogUtils.endLog("getSukContactlessUmd");
		// Like getInfo, this returns the field itself, which wipe() clears in place.
		return this.mSukContactlessUmd;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.sylatix.mpsdk.componentinterface.SingleUseKey#getSukRemotePaymentUmd()
	 */
	@Override
	public byte[] getSukRemotePaymentUmd() {
		mLogUtils.beginLog("getSukRemotePaymentUmd");
		mLogUtils.endLog("getSukRemotePaymentUmd");
		return this.mSukRemotePaymentUmd;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.sylatix.mpsdk.componentinterface.SingleUseKey#getSessionKeyContactlessMd()
	 */
	@Override
	public byte[] getSessionKeyContactlessMd() {
		mLogUtils.beginLog("getSessionKeyContactlessMd");
		mLogUtils.endLog("getSessionKeyContactlessMd");
		return this.mSessionKeyContactlessMd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.sylatix.mpsdk.componentinterface.SingleUseKey#getSessionKeyRemotePaymentMd()
	 */
	@Override
	public byte[] getSessionKeyRemotePaymentMd() {
		mLogUtils.beginLog("getSessionKeyRemotePaymentMd");
		mLogUtils.endLog("getSessionKeyRemotePaymentMd");
		return this.mSessionKeyRemotePaymentMd;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.sylatix.mpsdk.componentinterface.SingleUseKey#getSessionKeyContactlessUmd()
	 */
	@Override
	public byte[] getSessionKeyContactlessUmd() {
		mLogUtils.beginLog("getSessionKeyContactlessUmd");
		mLogUtils.endLog("getSessionKeyContactlessUmd");
		return this.mSessionKeyContactlessUmd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.sylatix.mpsdk.componentinterface.SingleUseKey#getSessionKeyRemotePaymentUmd()
	 */
	@Override
	public byte[] getSessionKeyRemotePaymentUmd() {
		mLogUtils.beginLog("getSessionKeyRemotePaymentUmd");
		mLogUtils.endLog("getSessionKeyRemotePaymentUmd");
		return this.mSessionKeyRemotePaymentUmd;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sylatix.mpsdk.componentinterface.SingleUseKey#getIdn()
	 */
	@Override
	public byte[] getIdn() {
		mLogUtils.beginLog("getIdn");
		mLogUtils.debugLog("Idn= " + Utils.fromByteArrayToHexString(mIdn));
		mLogUtils.endLog("getIdn");
		return this.mIdn;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sylatix.mpsdk.componentinterface.SingleUseKey#getAtc()
	 */
	@Override
	public int getAtc() {
		mLogUtils.beginLog("getAtc");
		mLogUtils.debugLog("Atc= " + this.mAtc);
		mLogUtils.endLog("getAtc");
		return this.mAtc;
	}

	/**
	 * Gets the hash value related to the SUK
	 * 
	 * @return the hash as byte array
	 */
	@Override
	public byte[] getHash() {
		mLogUtils.beginLog("getHash");
		// Each call writes the hash as hex to the debug log, as getInfo and getIdn do for their
		// values.
		mLogUtils.debugLog("mHash= " + Utils.fromByteArrayToHexString(mHash));
		mLogUtils.endLog("getHash");
		return this.mHash;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sylatix.mpsdk.componentinterface.SingleUseKey#wipe()
	 */
	@Override
	public void wipe() {
		// Clears the nine arrays in place. mId and mAtc are left as they are, and because the
		// fields are final, the getters keep returning the same arrays with cleared contents.
		mLogUtils.beginLog("wipe");
		Utils.clearByteArray(this.mSukInfo);
		Utils.clearByteArray(this.mSukContactlessUmd);
		Utils.clearByteArray(this.mSukRemotePaymentUmd);
		Utils.clearByteArray(this.mSessionKeyContactlessMd);
		Utils.clearByteArray(this.mSessionKeyRemotePaymentMd);
		Utils.clearByteArray(this.mSessionKeyContactlessUmd);
		Utils.clearByteArray(this.mSessionKeyRemotePaymentUmd);
		Utils.clearByteArray(this.mIdn);
		Utils.clearByteArray(this.mHash);
		mLogUtils.endLog("wipe");
	}

	/**
	 * Restores a single use key from its JSON bytes
	 * 
	 * @param value
	 *            the value
	 * @return the single use key
	 */
	public static SingleUseKey fromValue(byte[] value) {
		// new String(byte[]) decodes with the platform default charset, matching getBytes() in
		// serialize, so both sides must run under the same default.
		String suk = new String(value);
		SingleUseKeyJson singleUseKeyJson = new JSONDeserializer<SingleUseKeyJson>()
				.deserialize(suk, SingleUseKeyJson.class);
		// The six MD and UMD arrays are optional: each stays null unless its JSON field is
		// present, and that null is what reaches the constructor.
		byte[] sessionKeyContactlessMd = null;
		byte[] sessionKeyRemotePaymentMd = null;
		byte[] sukContactlessUmd = null;
		byte[] sukRemotePaymentUmd = null;
		byte[] sessionKeyContactlessUmd = null;
		byte[] sessionKeyRemotePaymentUmd = null;
		if(singleUseKeyJson.getSessionKeyContactlessMd() != null){
			sessionKeyContactlessMd = ByteArray.of(singleUseKeyJson.getSessionKeyContactlessMd()).getBytes();
		}
		if(singleUseKeyJson.getSessionKeyRemotePaymentMd() != null){
			sessionKeyRemotePaymentMd = ByteArray.of(singleUseKeyJson.getSessionKeyRemotePaymentMd()).getBytes();
		}
		if(singleUseKeyJson.getSukContactlessUmd() != null){
			sukContactlessUmd = ByteArray.of(singleUseKeyJson.getSukContactlessUmd()).getBytes();
		}
		if(singleUseKeyJson.getSukRemotePaymentUmd() != null){
			sukRemotePaymentUmd = ByteArray.of(singleUseKeyJson.getSukRemotePaymentUmd()).getBytes();
		}
		if(singleUseKeyJson.getSessionKeyContactlessUmd() != null){
			sessionKeyContactlessUmd = ByteArray.of(singleUseKeyJson.getSessionKeyContactlessUmd()).getBytes();
		}
		if(singleUseKeyJson.getSessionKeyRemotePaymentUmd() != null){
			sessionKeyRemotePaymentUmd = ByteArray.of(singleUseKeyJson.getSessionKeyRemotePaymentUmd()).getBytes();
		}
		// Unlike the six fields above, sukInfo, idn and hash are not null-checked here and are
		// always passed through ByteArray.of.
		return new SingleUseKeyImpl(singleUseKeyJson.getId(),
					ByteArray.of(singleUseKeyJson.getSukInfo()).getBytes(),
					sukContactlessUmd,
					sukRemotePaymentUmd,
					sessionKeyContactlessMd,
					sessionKeyRemotePaymentMd,
					sessionKeyContactlessUmd,
					sessionKeyRemotePaymentUmd,
					ByteArray.of(singleUseKeyJson.getIdn()).getBytes(),
					singleUseKeyJson.getAtc(),
					ByteArray
							.of(singleUseKeyJson.getHash()).getBytes());

	}

	/**
	 * Serializes a single use key to JSON bytes
	 * 
	 * @param singleUseKey
	 *            the single use key
	 * @return the byte[]
	 */
	public static byte[] serialize(SingleUseKey singleUseKey) {
		// Values are read through the SingleUseKey interface, so any implementation can be
		// serialized; the getters that log write debug output on every call made here.
		SingleUseKeyJson singleUseKeyJson = new SingleUseKeyJson(singleUseKey.getId(),
				singleUseKey.getInfo(), 
				singleUseKey.getSukContactlessUmd(),
				singleUseKey.getSukRemotePaymentUmd(),
				singleUseKey.getSessionKeyContactlessMd(),
				singleUseKey.getSessionKeyRemotePaymentMd(),
				singleUseKey.getSessionKeyContactlessUmd(),
				singleUseKey.getSessionKeyRemotePaymentUmd(),
				singleUseKey.getIdn(), 
				singleUseKey.getAtc(), 
				singleUseKey.getHash()); 
		JsonUtils<SingleUseKeyJson> jsonUtils = new JsonUtils<SingleUseKeyJson>(
				SingleUseKeyJson.class);
		// getBytes() encodes with the platform default charset, the one fromValue decodes with.
		return jsonUtils.toJsonString(singleUseKeyJson).getBytes();
	}

	/* (non-Javadoc)
	 * @see com.sylatix.mpsdk.componentinterface.SingleUseKey#getTimestamp()
	 */
	@Override
	public String getTimestamp() {	
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sylatix.mpsdk.componentinterface.SingleUseKey#setStatus(int)
	 */
	@Override
	public void setStatus(int status) {	
		//TODO:method not implemented
	}
}
