/*
 * Holds one payment transaction record per card token (amount, currency code, date, a
 * cryptogram-format code, and optional unpredictable-number and transaction-id bytes) and converts
 * it to and from JSON bytes. Four constructors fill the same final fields: one takes raw values as
 * given, and three derive them from DSRP input, QRC input or a contactless engine log, stamping
 * the current time. serialize reads any record through the TransactionLog getters into a
 * TransactionLogJson and returns its JSON bytes. fromValue parses such bytes back with flexjson
 * into a new instance through the raw constructor. Every method brackets its work with begin and
 * end calls on one shared static logger.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.JsonUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSONDeserializer;

public class TransactionLogImpl implements TransactionLog {
    
    /**
     * Shared by all instances and the static helpers; each method wraps its body in beginLog and
     * endLog calls with this tag.
     */
    private static LogUtils sLogUtils = LogUtils.getInstance( "SDK | " + TransactionLogImpl.class.getName() );
    
    /**
     * Codes held in mCryptogramFormat; getTransactionTechnology, and so the contactless
     * constructor, can also yield 0, which matches none of them.
     */
    public static final byte FORMAT_MCHIP = (byte) 0x01;
    public static final byte FORMAT_MAGSTRIPE = (byte) 0x02;
    public static final byte FORMAT_PPMC_DSRP_DE55 = (byte) 0x03;
    public static final byte FORMAT_PPMC_DSRP_UCAF = (byte) 0x04;
    public static final byte FORMAT_QRC = (byte) 0x05;
    public static final byte FORMAT_FAILED = (byte) 0x06;

    private final String mTokenUniqueReference;
    /**
     * Null for records built by the QRC and contactless constructors; the getter and wipe work on
     * this same array, never on a copy.
     */
    private final byte[] mUnpredictableNumber;
    /**
     * Milliseconds from System.currentTimeMillis() in the three deriving constructors, or the
     * stored value when a record is restored.
     */
    private final long mDate;
    private final long mAmount;
    private final int mCurrencyCode;
    private final byte mCryptogramFormat;
    private final byte[] mTransactionId;
    
    
    /**
     * Stores every value as passed, with no parsing, copying or null checks; fromValue uses it to
     * rebuild a saved record.
     */
    public TransactionLogImpl(String tokenUniqueReference, byte[] unpredictableNumber, long date, long amount,
            int currencyCode, byte cryptogramFormat, byte[] transactionId) {
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = unpredictableNumber;
        mDate = date;
        mAmount = amount;
        mCurrencyCode = currencyCode;
        mCryptogramFormat = cryptogramFormat;
        mTransactionId = transactionId;
    }

    public TransactionLogImpl(String tokenUniqueReference, DsrpInputData input, byte[] transactionId) {
        sLogUtils.beginLog( "TransactionLogImpl for DSRP" );
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = input.getUnpredictableNumber();
        mDate = System.currentTimeMillis();
        // The amount bytes are read as one base-16 number, so bytes 0x00 0x10 0x00 give "001000"
        // and thus 4096.
        mAmount = Long.valueOf(ByteArray.of(input.getAmount()).toHexString(), 16 );
        // Same base-16 reading for the currency code: bytes 0x01 0x23 give 0x123, which is 291.
        mCurrencyCode = Integer.valueOf(ByteArray.of(input.getCurrencyCode()).toHexString(), 16 );
        switch ( input.getCryptogramType() ) {
            case DE55:
                mCryptogramFormat = FORMAT_PPMC_DSRP_DE55;
                sLogUtils.debugLog( "CryptogramFormat: FORMAT_PPMC_DSRP_DE55" );
                break;
            case UCAF:
                mCryptogramFormat = FORMAT_PPMC_DSRP_UCAF;
                sLogUtils.debugLog( "CryptogramFormat: FORMAT_PPMC_DSRP_UCAF" );
                break;
            default:
                // fall back to a default value for unknown cryptogram types
                mCryptogramFormat = FORMAT_PPMC_DSRP_DE55;
                sLogUtils.debugLog( "Incorrect Cryptogram format, returning default value. CryptogramFormat: FORMAT_PPMC_DSRP_DE55" );
        }
        mTransactionId = transactionId;
        sLogUtils.endLog( "TransactionLogImpl for DSRP" );
    }

    public TransactionLogImpl( String tokenUniqueReference, QrcInputData qrcInput, byte[] transactionId ) {
        sLogUtils.beginLog( "TransactionLogImpl for QRC" );
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = null;
        mDate = System.currentTimeMillis();
        // A null input or a null amount yields 0 instead of an exception; otherwise the bytes are
        // parsed base 16 as in the DSRP constructor.
        mAmount = qrcInput != null && qrcInput.getAmount() != null ? Long.valueOf(ByteArray.of( qrcInput.getAmount() ).toHexString(), 16) : 0L;
        // Same null handling as the amount, giving a currency code of 0.
        mCurrencyCode = qrcInput != null && qrcInput.getCurrencyCode() != null ? Integer.valueOf(ByteArray.of( qrcInput.getCurrencyCode() ).toHexString(), 16) : 0;
        mCryptogramFormat = FORMAT_QRC;
        mTransactionId = transactionId;
        sLogUtils.endLog( "TransactionLogImpl for QRC" );
    }
    
    public TransactionLogImpl( String tokenUniqueReference, ContactlessLog contactlessLog ) {
        sLogUtils.beginLog( "TransactionLogImpl for Contactless" );
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = null;
        mDate = System.currentTimeMillis();
        // Here the hex string is parsed as decimal digits, unlike the DSRP path: bytes 0x00 0x10
        // 0x00 give "001000" and thus 1000, and any digit A to F makes Long.valueOf throw
        // NumberFormatException.
        mAmount = Long.valueOf(ByteArray.of(contactlessLog.getTransactionInformation().getAuthorizedAmount()).toHexString());
        // Also read as decimal digits, so bytes 0x01 0x23 give 123 rather than 291.
        mCurrencyCode = Integer.valueOf(ByteArray.of(contactlessLog.getTransactionInformation().getCurrencyCode()).toHexString(), 10);
        // The format code depends on the terminal technology and the transaction outcome, not on
        // which constructor was called.
        mCryptogramFormat = getTransactionTechnology(contactlessLog);
        mTransactionId = contactlessLog.getTransactionId();
        sLogUtils.endLog( "TransactionLogImpl for Contactless" );
    }

    /**
     * Maps a contactless log to a format code. An online authorization yields FORMAT_MCHIP on an
     * EMV terminal or FORMAT_MAGSTRIPE on a magstripe one. Offline authentication, either kind of
     * decline, or a wallet action yields FORMAT_FAILED. A null log, terminal info, technology or
     * outcome, or any other enum value, yields 0.
     */
    private static byte getTransactionTechnology(ContactlessLog contactlessLog) {
        sLogUtils.beginLog( "getTransactionTechnology" );
        if (contactlessLog == null) {
            sLogUtils.debugLog( "contactlessLog == null, returning 0" );
            sLogUtils.endLog( "getTransactionTechnology" );
            return 0;
        }
        TerminalInformation terminalInfo = contactlessLog.getTerminalInformation();
        if (terminalInfo == null) {
            sLogUtils.debugLog( "terminalInfo == null, returning 0" );
            sLogUtils.endLog( "getTransactionTechnology" );
            return 0;
        }
        TerminalTechnology terminalTechnology = terminalInfo.getTerminalTechnology();
        TransactionOutcome transactionOutcome = contactlessLog.getTransactionOutcome();

        if (terminalTechnology == null || transactionOutcome == null) {
            sLogUtils.debugLog( "terminalTechnology == null OR transactionOutcome == null, returning 0" );
            sLogUtils.endLog( "getTransactionTechnology" );
            return 0;
        }

        switch (transactionOutcome) {
            case AUTHORIZE_ONLINE:
                switch (terminalTechnology) {
                    case CONTACTLESS_EMV:
                        sLogUtils.debugLog( "CONTACTLESS_EMV" );
                        sLogUtils.endLog( "getTransactionTechnology" );
                        return FORMAT_MCHIP;
                    case CONTACTLESS_MAGSTRIPE:
                        sLogUtils.debugLog( "CONTACTLESS_MAGSTRIPE" );
                        sLogUtils.endLog( "getTransactionTechnology" );
                        return FORMAT_MAGSTRIPE;
                    default:
                        return 0;
                }
            // These four outcomes give FORMAT_FAILED whatever the terminal technology is.
            case AUTHENTICATE_OFFLINE:
            case DECLINE_BY_CARD:
            case DECLINE_BY_TERMINAL:
            case WALLET_ACTION_REQUIRED:
                sLogUtils.debugLog( "FORMAT_FAILED" );
                sLogUtils.endLog( "getTransactionTechnology" );
                return FORMAT_FAILED;
            default:
                return 0;
        }
    }

    @Override
    public byte getCryptogramFormat() {
        sLogUtils.beginLog( "getCryptogramFormat" );
        sLogUtils.debugLog( "mCryptogramFormat= " + Utils.fromByteArrayToHexString( new byte[] { mCryptogramFormat } ) );
        sLogUtils.endLog( "getCryptogramFormat" );
        return mCryptogramFormat;
    }

    @Override
    public long getDate() {
        sLogUtils.beginLog( "getDate" );
        sLogUtils.debugLog( "Date= " + mDate );
        sLogUtils.endLog( "getDate" );
        return mDate;
    }

    @Override
    public long getAmount() {
        sLogUtils.beginLog( "getAmount" );
        sLogUtils.debugLog( "Amount " + mAmount );
        sLogUtils.endLog( "getAmount" );
        return mAmount;
    }

    @Override
    public int getCurrencyCode() {
        sLogUtils.beginLog( "getCurrencyCode" );
        sLogUtils.debugLog( "CurrencyCode= " + mCurrencyCode );
        sLogUtils.endLog( "getCurrencyCode" );
        return mCurrencyCode;
    }

    @Override
    public String getCardId() {
        sLogUtils.beginLog( "getCardId" );
        sLogUtils.debugLog( "TokenUniqueReference= " + mTokenUniqueReference );
        sLogUtils.endLog( "getCardId" );
        return mTokenUniqueReference;
    }

    @Override
    public byte[] getUnpredictableNumber() {
        sLogUtils.beginLog( "getUnpredictableNumber" );
        // Returns the stored array itself, so changes made by the caller, or a later wipe, show
        // through in both directions.
        byte[] unpredictableNumber = mUnpredictableNumber;
        if (unpredictableNumber == null) {
            unpredictableNumber = null;
        }
        sLogUtils.debugLog( "UnpredictableNumber= " + Utils.fromByteArrayToHexString( unpredictableNumber ) );
        sLogUtils.endLog( "getUnpredictableNumber" );
        return unpredictableNumber;
    }

    @Override
    public byte[] getTransactionId() {
        sLogUtils.beginLog( "getTransactionId" );
        // Also the stored reference. It comes from the caller for the DSRP, QRC and raw
        // constructors, and from the ContactlessLog for contactless records.
        byte[] transactionId = mTransactionId;
        if (transactionId == null) {
            transactionId = null;
        }
        sLogUtils.debugLog( "TransactionId= " + Utils.fromByteArrayToHexString( transactionId ) );
        sLogUtils.endLog( "getTransactionId" );
        return transactionId;
    }
    
    /**
     * Passes both stored arrays to Utils.clearByteArray; since the getters hand out these same
     * references, any caller still holding them sees the effect. The final String and primitive
     * fields are left as they are.
     */
    public void wipe() {
        sLogUtils.beginLog( "wipe" );
        Utils.clearByteArray(mTransactionId);
        Utils.clearByteArray(mUnpredictableNumber);
        sLogUtils.endLog( "wipe" );
    }

    /**
     * Static method which provides a new TransactionLog instance built from the
     * given serialized data.
     *
     * @param serializedLog Representing the log to be built
     * @return TransactionLog instance built from the given data
     */
    public static TransactionLog fromValue(byte[] serializedLog) {
        sLogUtils.beginLog( "fromValue" );
        // Decodes with the platform default charset, the same one serialize encodes with through
        // getBytes().
        String serializedTransactionLog = new String(serializedLog);
        sLogUtils.debugLog( "serializedTransactionLog= " + serializedTransactionLog );
        JSONDeserializer<TransactionLogJson> deserializer = new JSONDeserializer<>();
        TransactionLogJson json = deserializer.deserialize(serializedTransactionLog, TransactionLogJson.class);
        // A missing unpredictable number is restored as an empty array, not null, so a QRC or
        // contactless record read back returns a zero-length array from getUnpredictableNumber.
        // The transaction id is passed to ByteArray.of as it is.
        TransactionLogImpl transactionLogImpl = new TransactionLogImpl(
            json.getTokenUniqueReference(),
            json.getUnpredictableNumber() == null ? new byte[0] : ByteArray.of(json.getUnpredictableNumber()).getBytes(),
            json.getDate(),
            json.getAmount(),
            json.getCurrencyCode(),
            json.getCryptogramFormat(),
            ByteArray.of(json.getTransactionId()).getBytes()
        );
        sLogUtils.endLog( "fromValue" );
        return transactionLogImpl;
    }

    /**
     * Method providing a serialized TransactionLog of the given transactionLog
     * instance.
     *
     * @param transactionLog Instance to be serialized.
     * @return the serialized TransactionLog
     */
    public static byte[] serialize(TransactionLog transactionLog) {
        sLogUtils.beginLog( "serialize" );
        // Works on any TransactionLog through its getters, so the values come from the interface,
        // not from this class's fields; each getter call also writes its own log lines.
        TransactionLogJson json = new TransactionLogJson(
            transactionLog.getCardId(),
            transactionLog.getUnpredictableNumber(),
            transactionLog.getDate(),
            transactionLog.getAmount(),
            transactionLog.getCurrencyCode(),
            transactionLog.getCryptogramFormat(),
            transactionLog.getTransactionId()
        );
        JsonUtils<TransactionLogJson> serializer = new JsonUtils<>( TransactionLogJson.class );
        String serializedLog = serializer.toJsonString(json);
        sLogUtils.debugLog( "serialize log= " + serializedLog );
        sLogUtils.endLog( "serialize" );
        // Encoded with the platform default charset, which fromValue also uses to decode.
        return serializedLog.getBytes();
    }
    
}
