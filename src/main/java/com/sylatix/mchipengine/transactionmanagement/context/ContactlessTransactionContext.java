/*
 * Collects the per-tap state of a contactless transaction: the DOL lists the terminal requested,
 * the values it sent, and the purpose derived from the cryptogram it asked for. PDOLs are read
 * from the card profile for whichever AID is selected, while the CDOL and UDOL lists and received
 * values are stored by setters and are null until set. The previous-tap context is static, so
 * every instance shares it and it outlives a single transaction until cleared.
 */
package com.sylatix.mchipengine.transactionmanagement.context;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.models.PreviousTapContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.List;

import static com.sylatix.mchipengine.utils.MChipByteArray.of;

/**
 * Object holding information about the contactless transaction context.
 *
 * This contains information about the ongoing transaction (e.g. the requested DOL lists,
 * the received DOL values and the purpose of the transaction).
 */
public class ContactlessTransactionContext extends TransactionContext
{
    /**
     * Static, so shared by all instances; getPreviousTapContext returns null until a value is set.
     */
    private static PreviousTapContext sPreviousTapContext;

    private Purpose mPurpose;
    private List<DolEntry> mCdolItems;
    private List<DolEntry> mUdolItems;
    private MChipByteArray mReceivedCdolValues;
    private MChipByteArray mReceivedPdolValues;

    public ContactlessTransactionContext()
    {
        // Stays UNKNOWN until an indicateTerminalWants method runs; the later of those calls wins.
        mPurpose = Purpose.UNKNOWN;
    }

    @Override
    public CredentialsScope getCredentialsScope()
    {
        return CredentialsScope.CONTACTLESS;
    }

    public List<DolEntry> getAllRequestedPdols()
    {
        // The cast requires the inherited extended information manager to be a
        // ContactlessExtendedInformationManager; any other type throws ClassCastException.
        if (((ContactlessExtendedInformationManager) getExtendedInformationManager()).isAlternateAidSelected())
        {
            return getCardProfile().getContactlessData().getAlternateAidData().getPaymentFci().getPdolList();
        }
        return getCardProfile().getContactlessData().getPrimaryAidData().getPaymentFci().getPdolList();
    }

    public void setRequestedCdolList(List<DolEntry> requestedCdolItems)
    {
        mCdolItems = requestedCdolItems;
    }

    public List<DolEntry> getAllRequestedCdols()
    {
        return mCdolItems;
    }

    public void setRequestedUdolList(List<DolEntry> requestedUdolItems)
    {
        mUdolItems = requestedUdolItems;
    }

    public List<DolEntry> getAllRequestedUdols()
    {
        return mUdolItems;
    }

    public PreviousTapContext getPreviousTapContext()
    {
        return sPreviousTapContext;
    }

    public static void setPreviousTapContext(PreviousTapContext previousTapContext)
    {
        MChipLogger mLogger = MChipLoggerInstance.getInstance();

        // Write-once: a second call before clearPreviousTapContext leaves the first context in
        // place and only logs a warning, so callers must clear between taps to record a new one.
        if (sPreviousTapContext == null)
        {
            sPreviousTapContext = previousTapContext;
            mLogger.d(">>> setting PreviousTapContext %s", previousTapContext);
        }
        else
        {
            mLogger.w(">>> sPreviousTapContext is already set");
        }
    }

    public static void clearPreviousTapContext()
    {
        sPreviousTapContext = null;
        MChipLoggerInstance.getInstance().d(">>> clearing PreviousTapContext");
    }

    public MChipByteArray getReceivedCdolValues()
    {
        return mReceivedCdolValues;
    }

    public void setReceivedCdolValues(byte[] receivedCdolValue)
    {
        // Wraps the raw bytes with of, whereas setReceivedPdolValues stores the given
        // MChipByteArray as is.
        mReceivedCdolValues = of(receivedCdolValue);
    }

    public MChipByteArray getReceivedPdolValues()
    {
        return mReceivedPdolValues;
    }

    public void setReceivedPdolValues(MChipByteArray receivedPdolValues)
    {
        mReceivedPdolValues = receivedPdolValues;
    }

    public Purpose getPurpose()
    {
        return mPurpose;
    }

    public void indicateTerminalWantsArqc()
    {
        mPurpose = Purpose.AUTHORIZE;
    }

    public void indicateTerminalWantsAac()
    {
        mPurpose = Purpose.AUTHENTICATE;
    }
}
