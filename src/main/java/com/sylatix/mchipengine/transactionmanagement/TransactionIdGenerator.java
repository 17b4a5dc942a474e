/*
 * Builds a transaction id from the data of a finished transaction, with one entry point per
 * transaction kind, each gated by the flag fixed at construction. When the flag is off, or a
 * caught read, build or crypto error occurs, the entry point returns the empty
 * MChipByteArray.get(0) value instead of throwing, and errors are logged. The M-Chip, DE55 and QRC
 * ids are one SHA-256 over the getModifiedPan form of the reference id plus cryptogram and
 * unpredictable number. UCAF hashes the padded token with decoded acquirer data, and magstripe
 * joins the tails of two track hashes.
 */
package com.sylatix.mchipengine.transactionmanagement;

import android.util.Base64;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.cardprofile.MChipTrackConstructionData;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.transactionmanagement.models.DynamicTrackData;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;

import java.util.LinkedHashMap;

import static com.sylatix.mchipengine.utils.MChipByteArray.of;

/**
 * Generates transaction ids for the supported transaction types.
 * An empty value is returned when no transaction id is required or it cannot be computed.
 */
public class TransactionIdGenerator
{
    private static final String TRACK1_DATA_TAG = "56";
    private static final String TRACK2_DATA_TAG = "9F6B";

    /**
     * Set once in the constructor; when false, every generateFor method returns the empty value
     * before touching its arguments.
     */
    private boolean mTransactionIdRequired;

    private MChipLogger mLogger = MChipLoggerInstance.getInstance();

    public TransactionIdGenerator(boolean transactionIdRequired)
    {
        mTransactionIdRequired = transactionIdRequired;
    }

    public MChipByteArray generateForMagstripe(CardProfile cardProfile, McbpCrypto2D crypto, MChipTrackConstructionData track1, MChipTrackConstructionData track2, MChipByteArray cryptogram, MChipByteArray cryptogramIccDynamicData,
                                               MChipByteArray unpredictableNumber, boolean isDynamicCvc3Needed)
    {
        if (!mTransactionIdRequired)
        {
            return MChipByteArray.get(0);
        }

        MChipByteArray track1DiscretionaryDataFromProfile;
        MChipByteArray track2DiscretionaryDataFromProfile;
        try
        {
            // A tag missing from the record map makes get return null, and the
            // NullPointerException from getValue is caught below, so the id falls back to empty
            // rather than failing the transaction.
            LinkedHashMap<MChipByteArray, TlvObject> track = cardProfile.getContactlessData().getRecord((byte) 1, (byte) 1).getProfileRecordTags();
            track1DiscretionaryDataFromProfile = track.get(of(TRACK1_DATA_TAG)).getValue();
            track2DiscretionaryDataFromProfile = track.get(of(TRACK2_DATA_TAG)).getValue();
        }
        catch (MChipContactlessTransactionErrorException | NullPointerException e)
        {
            mLogger.e("Error in reading profile track data during transaction id generation.");
            return MChipByteArray.get(0);
        }

        byte[] track1Data;
        byte[] track2Data;

        try
        {
            // The profile discretionary data are combined with this transaction's cryptogram,
            // dynamic data and unpredictable number; any RuntimeException while building either
            // track yields the empty id.
            DynamicTrackData dynamicTrackData = new DynamicTrackData(track1DiscretionaryDataFromProfile, track1, track2DiscretionaryDataFromProfile, track2, cryptogram, cryptogramIccDynamicData, unpredictableNumber, isDynamicCvc3Needed);
            track1Data = dynamicTrackData.buildTrack1Data().getBytes();
            track2Data = dynamicTrackData.buildTrack2Data().getBytes();
        }
        catch (RuntimeException e)
        {
            mLogger.e("Error in calculating track construction data during transaction id generation.");
            return MChipByteArray.get(0);
        }

        byte[] track1hash = crypto.sha256(track1Data);
        byte[] track2hash = crypto.sha256(track2Data);

        // The id is 32 bytes: bytes 0-15 are the last 16 bytes of the track 1 hash and bytes 16-31
        // the last 16 bytes of the track 2 hash; for a 32-byte SHA-256 digest each copy starts at
        // offset 16.
        byte[] tempResult = new byte[32];

        System.arraycopy(track1hash
                , track1hash.length - 16
                , tempResult
                , 0
                , 16);

        System.arraycopy(track2hash
                , track2hash.length - 16
                , tempResult
                , 16
                , 16);

        return MChipByteArray.of(tempResult);
    }

    public MChipByteArray generateForMchip(McbpCrypto2D crypto, MChipByteArray dsRefId, MChipByteArray cryptogram, MChipByteArray unpredictableNumber)
    {
        if (!mTransactionIdRequired)
        {
            return MChipByteArray.get(0);
        }

        try
        {
            // The order of the appends (modified id, then cryptogram, then unpredictable number)
            // fixes the hash, so reordering them changes every id.
            return of(crypto.sha256(of(getModifiedPan(dsRefId)).appendBytes(cryptogram).appendBytes(unpredictableNumber).getBytes()));
        }
        catch (RuntimeException e)
        {
            mLogger.e("Exception from crypto during transaction id generation.");
            return MChipByteArray.get(0);
        }
    }

    /**
     * Yields exactly the generateForMchip id for the same inputs; the flag is checked again there.
     */
    public MChipByteArray generateForDE55(McbpCrypto2D crypto, MChipByteArray dsRefId, MChipByteArray cryptogram, MChipByteArray unpredictableNumber)
    {
        if (!mTransactionIdRequired)
        {
            return MChipByteArray.get(0);
        }

        return generateForMchip(crypto, dsRefId, cryptogram, unpredictableNumber);
    }

    public MChipByteArray generateForUcaf(McbpCrypto2D crypto, MChipByteArray tokenValue, MChipByteArray dataForAcquirer)
    {
        if (!mTransactionIdRequired)
        {
            return MChipByteArray.get(0);
        }

        try
        {
            byte[] tokenValueBytes = getModifiedPan(tokenValue);
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // turns into the empty id; the decoded bytes pass through their hex string before
            // being used.
            byte[] dataForAcquirerBytes = of(of(Base64.decode(dataForAcquirer.getBytes(), Base64.NO_WRAP)).toHexString()).getBytes();

            // The hash source is token bytes followed by acquirer bytes; e.g. 8 and 20 bytes give
            // one 28-byte array hashed once.
            byte[] transactionIdSource = new byte[tokenValueBytes.length + dataForAcquirerBytes.length];

            System.arraycopy(tokenValueBytes
                    , 0
                    , transactionIdSource
                    , 0
                    , tokenValueBytes.length);

            System.arraycopy(dataForAcquirerBytes
                    , 0
                    , transactionIdSource
                    , tokenValueBytes.length
                    , dataForAcquirerBytes.length);

            byte[] transactionIdHash = crypto.sha256(transactionIdSource);
            return of(transactionIdHash);
        }
        catch (RuntimeException e)
        {
            mLogger.e("Exception from crypto during transaction id generation.");
            return MChipByteArray.get(0);
        }
    }

    public MChipByteArray generateForQrc(McbpCrypto2D crypto, MChipByteArray dsRefId, MChipByteArray cryptogram, MChipByteArray unpredictableNumber)
    {
        if (!mTransactionIdRequired)
        {
            return MChipByteArray.get(0);
        }

        return generateForMchip(crypto, dsRefId, cryptogram, unpredictableNumber);
    }

    /**
     * Removes every uppercase F digit from the hex form, then pads with a single F to an even
     * length so the text parses back to whole bytes. For example, hex 5413123456789F becomes
     * 5413123456789 (13 digits) and then 5413123456789F again, while 5F12 becomes 512F.
     */
    private byte[] getModifiedPan(MChipByteArray pan)
    {
        String panString = pan.toHexString().replaceAll("F", "");

        if (panString.length() % 2 != 0)
        {
            panString += "F";
        }

        return of(panString).getBytes();
    }
}
