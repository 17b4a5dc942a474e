/*
 * Holds the components wired by the initializer and serves them through the public Mcbp interface;
 * each getter logs a begin/end pair and returns the same instance it was given. The remote
 * communication manager is handed out both as itself and as the MPA management helper, and the
 * security services object is handed out as wallet security services. Reset, key-set availability
 * and wallet data all delegate to the shared database, and reset also clears the crypto parameters
 * held by the security services.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.remotemanagement.MpaManagementHelper;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.SecurityServices;
import com.sylatix.mpsdk.interfaces.WalletSecurityServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Implementation of {@link Mcbp}.
 */
public class McbpImpl implements Mcbp {

	private final CardManager mCardManager;

    private final ApduProcessor mApduProcessor;
	private SecurityServices mSecurityServices;
    private final RemoteCommunicationManager mRemoteCommunicationManager;
    private final McbpDataBase mMcbpDatabase;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + McbpImpl.class.getName());

    
    /**
     * Constructor.
     * 
	 * @param cardManager
	 *            implementation of the {@link CardManager}
	 * @param remoteCommunicationManager
	 *            implementation of the {@link RemoteCommunicationManager}.
	 * @param mcbpDatabase
     * 			  implementation of the {@link McbpDataBase}.
	 * @param apduProcessor
	 *            implementation of the {@link ApduProcessor}.
	 * @param securityServices
     *            implementation of the {@link SecurityServices}.
 	 */
	public McbpImpl(CardManager cardManager, RemoteCommunicationManager remoteCommunicationManager,
					McbpDataBase mcbpDatabase, ApduProcessor apduProcessor, SecurityServices securityServices) { // NOSONAR
        // No argument is checked here; a null component is stored as given and only fails when a
        // method that uses it is called.
        mCardManager = cardManager;
        mSecurityServices = securityServices;
        mRemoteCommunicationManager = remoteCommunicationManager;
        mMcbpDatabase = mcbpDatabase;
        mApduProcessor = apduProcessor;
    }


    @Override
    public ApduProcessor getApduProcessor() {
    	mLogUtils.beginLog("getApduProcessor");
    	mLogUtils.endLog("getApduProcessor");
        return mApduProcessor;
    }

    @Override
	public CardManager getCardManager() {
    	mLogUtils.beginLog("getCardManager");
    	mLogUtils.endLog("getCardManager");
		return mCardManager;
	}


	@Override
	public WalletSecurityServices getWalletSecurityServices() {
    	mLogUtils.beginLog("getWalletSecurityServices");
    	mLogUtils.endLog("getWalletSecurityServices");
		// The same SecurityServices instance passed to the constructor, returned through its
		// WalletSecurityServices type.
		return mSecurityServices;
	}

	@Override
	public RemoteCommunicationManager getRemoteCommunicationManager() {
		mLogUtils.beginLog("getRemoteCommunicationManager");
		mLogUtils.endLog("getRemoteCommunicationManager");
		return mRemoteCommunicationManager;
	}


	@Override
	public void resetToUninitializedState() {
		mLogUtils.beginLog("resetToUninitializedState");
		// The database is wiped before the crypto parameters; if the wipe throws, the crypto wipe
		// on the next line does not run.
		mMcbpDatabase.wipeAllData();
		mSecurityServices.wipeCryptoParameters();
		mLogUtils.endLog("resetToUninitializedState");
	}
        
    @Override
    public MpaManagementHelper getMpaManagementHelper() {
    	mLogUtils.beginLog("getMpaManagementHelper");
    	mLogUtils.endLog("getMpaManagementHelper");
        // Same object as getRemoteCommunicationManager returns, exposed through its
        // MpaManagementHelper type.
        return mRemoteCommunicationManager;
    }

    @Override
    public boolean isMobileKeySetAvailable() {
        mLogUtils.beginLog("isMobileKeySetAvailable");
        // A key set counts as available whenever the database returns any non-null key-set id; the
        // id's content is not examined.
        boolean mobileKeySetAvailable = this.mMcbpDatabase.getMobileKeySetId() != null;
        mLogUtils.debugLog("isMobileKeySetAvailable= " + mobileKeySetAvailable);
        mLogUtils.endLog("isMobileKeySetAvailable");
        return mobileKeySetAvailable;
    }
    
    @Override
    public void saveWalletData(WalletData walletData) {
        mLogUtils.beginLog("saveWalletData");
        // No check is made here; whatever is passed, null included, goes straight to the database.
        this.mMcbpDatabase.saveWalletData(walletData);
        mLogUtils.endLog("saveWalletData");
    }
    
    @Override
    public WalletData getWalletData() {
        mLogUtils.beginLog("getWalletData");
        // Returned exactly as the database gives it, without any check or conversion.
        WalletData walletData = this.mMcbpDatabase.getWalletData();
        mLogUtils.endLog("getWalletData");
        return walletData;
    }
}
