package com.sylatix.mchipengine.authentication;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.transactionmanagement.authenticationmanagement.CvmRiskPolicy;
import com.sylatix.mchipengine.transactionmanagement.authenticationmanagement.CvmRiskPolicyFactory;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

/**
 * The AuthenticationManager class manages a counter that keeps track of the number of consecutive
 * transactions since the last wallet authentication, and checks it against the CVM risk policy.
 * 
 * <p>
 * <ul>
 *  <li>{@link AuthenticationManager#updateTransactionCounter()}</li>
 *  <li>{@link AuthenticationManager#isSufficientlyAuthenticated(TransactionRange transRange)} </li>
 * </ul>
 */
public class AuthenticationManager
{
    private CvmRiskPolicy mCvmRiskPolicy;
    private WalletCdCvmManager mWalletCdCvmManager;
    /**
     * Static, so the count and the last seen wallet time are shared by every instance. They
     * survive creating a new AuthenticationManager.
     */
    private static TransactionCounter sTransactionCounter;
    /**
     * Starts at -1 so that any non-negative wallet time counts as a new authentication on the
     * first check.
     */
    private static long sTimeOfLastAuthentication = -1;
    private MChipLogger mLogger = MChipLoggerInstance.getInstance();
    private boolean isUserAuthenticated;

    public AuthenticationManager(WalletCdCvmManager walletCdCvmManager, CardProfile cardProfile)
    {
        // Obtain an instance of the CVM Risk Policy
        mWalletCdCvmManager = walletCdCvmManager;
        // The policy comes only from the card profile's contactless data.
        mCvmRiskPolicy = new CvmRiskPolicyFactory().getCvmRiskPolicy(cardProfile.getContactlessData());

        // Obtain an instance of the TransactionCounter
        if(sTransactionCounter == null)
        {
            // Only the first constructor creates the counter; later instances reuse it and keep
            // its count.
            sTransactionCounter = new TransactionCounter();
        }
    }

    /**
     * clear the contents of Transaction Counter.
     */
    public static void clearTransactionCounter()
    {
        // Static and callable before any instance exists, hence the null guard.
        if(sTransactionCounter != null)
        {
            sTransactionCounter.reset();
        }
    }

    /**
     * This method will check if the wallet has a new authentication, and if so will reset the transaction
     * counter.
     */
    public void resetTransactionCountersIfRequired()
    {
        // Check if Wallet has new Authentication. If so, reset the AuthenticationManager's Counter
        // (i.e. sTransactionCounter)
        if(doesWalletHaveNewAuthentication())
        {
            sTransactionCounter.reset();
        }
    }

    /**
     * This method will get the "isAuthenticated" value from the walletCallback and will be saved in
     * isUserAuthenticated variable.
     * 
     */
    public void refreshWalletAuthenticationStatus()
    {
        // Cached snapshot: isAuthenticated() returns this value until the next refresh.
        isUserAuthenticated = mWalletCdCvmManager.isAuthenticated();
    }

    /**
     * This method will check if the wallet has a new authentication that surpasses the last authenticated
     * time saved in sTimeOfLastAuthentication, and then stores the wallet's time there.
     * 
     * @return true if wallet has new authentication or else returns false.
     */
    private boolean doesWalletHaveNewAuthentication()
    {
        boolean hasNewAuthentication;
        // Example: stored 1000, wallet 1000 gives false. Wallet 1500 gives true and stores 1500.
        // Wallet -1 gives false and stores -1. Wallet 1500 again gives true, since 1500 > -1.
        long timeOfLastAuthentication = mWalletCdCvmManager.getTimeOfLastAuthentication();

        // negative value would mean user is not authenticated
        if(timeOfLastAuthentication < 0)
        { // not authenticated
            hasNewAuthentication = false;
        }
        else if(timeOfLastAuthentication > sTimeOfLastAuthentication)
        {
            hasNewAuthentication = true;
        }
        else
        {
            hasNewAuthentication = false;
        }

        // Stored even when negative, so a "not authenticated" report makes later non-low-value
        // checks fail until a non-negative time arrives.
        sTimeOfLastAuthentication = timeOfLastAuthentication;
        return hasNewAuthentication;
    }

    /**
     * This API will increment the value of AuthenticationManager's static sTransactionCounter.
     */
    public void updateTransactionCounter()
    {
        // Counts every call with no upper bound; only reset() brings it back to 0.
        sTransactionCounter.incrementTransactionCount();
        mLogger.d("updating Transaction Counter, new value %d", sTransactionCounter.getTransactionCount());
    }

    public boolean isAuthenticated()
    {
        return isUserAuthenticated;
    }

    /**
     * This method will check whether user is sufficiently authenticated. The number of consecutive
     * transactions must be below the policy's limit; for values other than LOW_VALUE the last
     * authentication time must also be non-negative and not older than the policy's minimum allowed time.
     * 
     * @param transRange : it will be High or Low Value.
     * @return true if user sufficiently authenticated else returns false.
     */
    public boolean isSufficientlyAuthenticated(TransactionRange transRange)
    {
        long authDeclarationTimeMs = mCvmRiskPolicy.getMinAllowedAuthenticationTime(transRange);
        int numTransactions = sTransactionCounter.getTransactionCount();
        int TransLimit = mCvmRiskPolicy.getMaxAllowedConsecutiveTransactions(transRange);
        // Strictly below the limit: with a limit of 3, counts 0, 1 and 2 pass.
        boolean isAuthenticationWithinLimit = numTransactions < TransLimit;

        // if LOW value, check TRANSACTION LIMIT only
        if(TransactionRange.LOW_VALUE == transRange)
        {
            return isAuthenticationWithinLimit;
        }

        // check TIME declaration also if AuthenticationWithinLimit
        boolean isAuthenticationTimeOk = false;
        // The stored wallet time must be at or after the policy's minimum for this range. The
        // separate >= 0 test still fails a stored negative time when the policy minimum is itself
        // negative.
        if(isAuthenticationWithinLimit && sTimeOfLastAuthentication >= authDeclarationTimeMs
                && sTimeOfLastAuthentication >= 0)
        {
            isAuthenticationTimeOk = true;
        }

        return isAuthenticationTimeOk;
    }
}
