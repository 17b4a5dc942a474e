package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.ReplenishApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.ReplenishRequestEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.ReplenishResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.TransactionCredential;
import com.sylatix.mpsdk.remotemanagement.api.output.ReplenishApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * Implementation of Replenish Api
 */

public class ReplenishApi extends CmsDApi {

	/**
	 * Construct a ReplenishApi object.
	 *
	 * @param dependency Object implementing dependency {@link Dependency}
	 * @param executionContext Object implementing ApiExecutionContext {@link ApiExecutionContext} 
	 * @param requestId The request id
	 * @param input The input for the api {@link CmsDApiInput}
	 * @param responseHandler The handler for processing the API call response from the CMS-D {@link CmsDApiResponseHandler}
	 */
	public ReplenishApi(final Dependency dependency,
						final ApiExecutionContext executionContext,	
						final String requestId,
						final CmsDApiInput input, final CmsDApiResponseHandler responseHandler) {
		super(dependency, executionContext, requestId, input, responseHandler);
		// The base constructor sets urlEndPoint first, so this appends the replenish path to it.
		urlEndPoint+= CmsDApiUrlEndpoints.replenish;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() {

		mLogUtils.beginLog("ReplenishApi.execute");
		
		ReplenishApiInput apiInput = (ReplenishApiInput)input;
		try {
			// The request is built and encrypted before any HTTP call. If encryption fails, no
			// request is sent and control goes to the GeneralSecurityException catch.
			final CmsDApiRequest cmsdRequest = createApiRequest();
			String jsonRequest = cmsdRequest.buildAsJson();

			mLogUtils.debugLog("Request JSON = " + cmsdRequest.toString());
			mLogUtils.debugLog("Executing " + CmsDApiNames.REPLENISH + " api");

			mLogUtils.debugLog("API urlEndpoint = " + urlEndPoint);
			HttpResponse response = mDependency.getHttpManager().execute(HttpMethod.POST, urlEndPoint, jsonRequest, requestHeaders);

			if (isSuccessResponse(response)) {
				if (!isEmptyResponse(response)) {
					byte[] decryptedBytes = decryptResponse(response.getContent());

					mLogUtils.debugLog("decrypted CmsD response= " + Utils.fromByteArrayToHexString(decryptedBytes));
					ReplenishResponseEncrypted encryptedResponse = (ReplenishResponseEncrypted) deserializeResponse(decryptedBytes);
					mLogUtils.debugLog("Replenish Response Encrypted Part = " + encryptedResponse.toString());
					if (!encryptedResponse.isSuccess()) {
						throw new RemoteManagementException(encryptedResponse.getErrorDescription(), encryptedResponse.getErrorCode());
					}

					// A successful response with a null or zero-length credential array is
					// reported as MISSING_TRANSACTION_CREDENTIALS, not as a success with no keys.
					if (encryptedResponse.getTransactionCredentials() == null || encryptedResponse.getTransactionCredentials().length <= 0) {
						String errorMessage = "No transaction credentials received from CMS-D.";
						final ReplenishApiOutput output = new ReplenishApiOutput(apiInput.getTokenUniqueReference(), requestId, 
								"MISSING_TRANSACTION_CREDENTIALS", errorMessage);
						final SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REPLENISH, output);
						responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
						return;
					}

					ArrayList<SingleUseKey> newSuks;
					// This inner try reports re-encryption failures with the exception's own
					// message instead of the outer catch's fixed text. These reports do not attach
					// the exception to the SdkResponse.
					try {
						newSuks = exchangeTransactionCredentialEncryption(encryptedResponse.getTransactionCredentials());
					} catch (GeneralSecurityException gse) {
						String errorMessage = gse.getMessage();
						final ReplenishApiOutput output = new ReplenishApiOutput(apiInput.getTokenUniqueReference(), requestId, 
								"SDK_CRYPTOGRAPHY_ERROR", errorMessage);
						final SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REPLENISH, output);
						responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
						return;
					}
					ReplenishApiOutput output = new ReplenishApiOutput(apiInput.getTokenUniqueReference(), requestId, newSuks);
					SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REPLENISH, output);
					responseHandler.operationSucceeded(sdkResponse);
				}
				else {
					ReplenishApiOutput output = new ReplenishApiOutput(apiInput.getTokenUniqueReference(), requestId, "SDK_COMMUNICATION_ERROR", "CMS-D response data is empty.");
					SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REPLENISH, output);
					responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
				}
			} else {
				// A non-success HTTP status is handed to the shared failure handling.
				handleFailedResponse(response);
			}
		}
		catch (GeneralSecurityException e2) {
			// failed to encrypt the request or decrypt the response
			String errorMessage = "Failed to encrypt request for CMS-D.";
			ReplenishApiOutput output = new ReplenishApiOutput(apiInput.getTokenUniqueReference(), requestId, "SDK_CRYPTOGRAPHY_ERROR", errorMessage);
			SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REPLENISH, output);
			sdkResponse.setException(e2);
			responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
			return;
		}
		catch (HttpException e1) {
			// failed to connect
			String errorMessage = "Failed to execute HTTP request.";
			ReplenishApiOutput output = new ReplenishApiOutput(apiInput.getTokenUniqueReference(), requestId, "SDK_COMMUNICATION_ERROR", errorMessage);
			SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REPLENISH, output);
			sdkResponse.setException(e1);
			responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
			return;
		} catch (RemoteManagementException e) {
			// processing in the CMS-D returned an application error
			final ReplenishApiOutput output = new ReplenishApiOutput(apiInput.getTokenUniqueReference(), requestId, e.getErrorCode(), e.getMessage());
			final SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REPLENISH, output);
			sdkResponse.setException(e);
			responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
			return;
		}
		finally {
			// This runs on every path, including the early returns, so the log bracket always
			// closes.
			mLogUtils.endLog("ReplenishApi.execute");
		}

	}

	/**
	 * Re-encrypts each credential's keys and IDN for the mobile DEK. It builds one SingleUseKey
	 * per credential, in input order. If any credential fails, the method throws and no partial
	 * list is returned.
	 */
	protected ArrayList<SingleUseKey> exchangeTransactionCredentialEncryption(TransactionCredential[] credentials)
			throws GeneralSecurityException {
		final ArrayList<SingleUseKey> suks = new ArrayList<>(credentials.length);
		RMKekEncryptedData mobileDek = mDependency.getCommunicationParametersProvider().getEncryptedMobileKeys().getEncryptedDek();
		// One stateful exchanger is reused for all credentials. Each exchangeDataWithLocalDek call
		// overwrites its three results, so they must be read before the next call.
		LocalDekExchanger exchanger = getLocalDekExchanger(mobileDek);

		for (int i = 0; i < credentials.length; i++) {
			// Contactless MD and UMD data
			exchanger.exchangeDataWithLocalDek(
					credentials[i].getContactlessMdSessionKey(),
					credentials[i].getContactlessUmdSingleUseKey(),
					credentials[i].getContactlessUmdSessionKey());
			// These results are read now because the DSRP exchange below replaces them.
			final byte[] contactlessMdSessionKeys = exchanger.getExchangedMdSessionKey();
			final byte[] suCRPSuukUmd = exchanger.getExchangedUmdSingleUseKey();
			final byte[] sessionKeyUmdUmd = exchanger.getExchangedUmdSessionKey();

			// DSRP MD and UMD data
			exchanger.exchangeDataWithLocalDek(
					credentials[i].getDsrpMdSessionKey(),
					credentials[i].getDsrpUmdSingleUseKey(),
					credentials[i].getDsrpUmdSessionKey());
			final byte[] suRPSuukMd = exchanger.getExchangedMdSessionKey();
			final byte[] suukUmdrp = exchanger.getExchangedUmdSingleUseKey();
			final byte[] sessionKeyRPUmdrp = exchanger.getExchangedUmdSessionKey();

			final byte[] encIdn;
			try {
				encIdn = mDependency.getRemoteManagementCrypto().
						getLocalDekEncryptedIdn(mobileDek, new DekEncryptedData(credentials[i].getIdn())).getEncryptedData();
			}
			catch (GeneralSecurityException e) {
				// The original failure is replaced by a fixed IDN message with no cause attached.
				// Replenish reports this message as SDK_CRYPTOGRAPHY_ERROR.
				throw new GeneralSecurityException("Failed to exchange transaction credential encryption. Invalid IDN");
			}
			// The ATC is copied into a final local so the anonymous SingleUseKey can capture it.
			final int finalATC = credentials[i].getAtc();

			// Construct the SingleUseKey object
			SingleUseKey suk = new SingleUseKey() {
				@Override
				public String getId() {
					return null;
				}

				@Override
				public int getAtc() {
					return finalATC;
				}

				@Override
				public byte[] getSessionKeyContactlessMd() {
					return contactlessMdSessionKeys;
				}

				@Override
				public byte[] getSessionKeyContactlessUmd() {
					return sessionKeyUmdUmd;
				}

				@Override
				public byte[] getSukContactlessUmd() {
					return suCRPSuukUmd;
				}

				@Override
				public byte[] getSessionKeyRemotePaymentMd() {
					return suRPSuukMd;
				}

				@Override
				public byte[] getSessionKeyRemotePaymentUmd() {
					return sessionKeyRPUmdrp;
				}

				@Override
				public byte[] getSukRemotePaymentUmd() {
					return suukUmdrp;
				}

				@Override
				public byte[] getIdn() {
					return encIdn;
				}

				@Override
				public byte[] getHash() {
					return null;
				}

				@Override
				public byte[] getInfo() {
					return null;
				}

				@Override
				public String getTimestamp() {
					return null;
				}

				@Override
				public void setStatus(int status) {
					// Nothing to do now
				}

				@Override
				public void wipe() {
					// Nothing to do now
				}
			};

			suks.add(suk);
		}

		return suks;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	CmsDApiResponseEncrypted deserializeResponse(byte[] responseBody){
		// execute casts the result to ReplenishResponseEncrypted, so this must keep returning that
		// type.
		return ReplenishResponseEncrypted.valueOf(responseBody);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	CmsDApiRequest createApiRequest() throws GeneralSecurityException {
		mLogUtils.beginLog("ReplenishApi.createApiRequest");
		
		try{
			ReplenishApiInput replenishApiInput = (ReplenishApiInput)input;

			//access the encrypted fields for the request
			ReplenishRequestEncrypted encryptedRequest = new ReplenishRequestEncrypted(requestId, replenishApiInput.getTokenUniqueReference(), replenishApiInput.getTransactionCredentialsStatus());
			mLogUtils.debugLog(encryptedRequest.toString());

			//build the string data of the encrypted fields
			String jsonStringEncrypted = encryptedRequest.buildAsJson();
			mLogUtils.debugLog("Replenish Request Encrypted part JSON " + jsonStringEncrypted);

			return buildCmsDRequest(encryptRequest(jsonStringEncrypted));
		} finally {
			mLogUtils.endLog("ReplenishApi.createApiRequest");
		}
	}

	/**
	 * Each exchangeDataWithLocalDek call sets all three results together, and the getters return
	 * only the latest call's values.
	 */
	protected interface LocalDekExchanger {
		void exchangeDataWithLocalDek(byte[] mdSessionKey, byte[] umdSingleUseKey, byte[] umdSessionKey) throws GeneralSecurityException;
		byte[] getExchangedMdSessionKey();
		byte[] getExchangedUmdSingleUseKey();
		byte[] getExchangedUmdSessionKey();
	}

	/**
	 * Get LocalDekExchanger object that will exchange the given key data
	 * with the given local DEK (LDEK).
	 * 
	 * @param ldek - the Local DEK (LDEK) to which key data is to be (re)encrypted
	 * @return LocalDekExchanger object
	 */
	protected LocalDekExchanger getLocalDekExchanger(final RMKekEncryptedData ldek) {
		return new LocalDekExchanger() {
			private byte[] exchangedMdSessionKey;
			private byte[] exchangedUmdSingleUseKey;
			private byte[] exchangedUmdSessionKey;

			/**
			 * Reencrypt the given key data, originally encrypted with the Data Encryption Key (DEK),
			 * with the Local DEK (LDEK).  Extracted data will be available via the getter methods.
			 * 
			 * @param mdSessionKey - DEK encrypted Mobile Device (MD) session key (can be null or an empty byte array)
			 * @param umdSingleUseKey - DEK encrypted UMD single use key (can be null or an empty byte array)
			 * @param umdSessionKey - DEK encrypted UMD session key (can be null or an empty byte array)
			 * 
			 * @throws GeneralSecurityException if error re-encrypting the key data with the LDEK
			 */
			public void exchangeDataWithLocalDek(final byte[] mdSessionKey, final byte[] umdSingleUseKey, final byte[] umdSessionKey)
					throws GeneralSecurityException {
				// Exchange the DEK encrypted Mobile Device (MD) session key for one that is encrypted with the LDEK
				if (mdSessionKey == null) {
					// A null input becomes an empty array so the resulting SingleUseKey getters
					// never return null. An empty but non-null array is still passed to the crypto
					// exchange.
					exchangedMdSessionKey = new byte[0];
				} else {
					exchangedMdSessionKey = mDependency.getRemoteManagementCrypto().
							exchangeDekForLocalDek(new DekEncryptedData(mdSessionKey), ldek).getEncryptedData();
				}

				// Exchange the DEK encrypted UMD single use key for one that is encrypted with the LDEK
				if (umdSingleUseKey == null) {
					exchangedUmdSingleUseKey = new byte[0];
				} else {
					exchangedUmdSingleUseKey = mDependency.getRemoteManagementCrypto().
							exchangeDekForLocalDek(new DekEncryptedData(umdSingleUseKey), ldek).getEncryptedData();
				}

				// Exchange the DEK encrypted UMD session key for one that is encrypted with the LDEK
				if (umdSessionKey == null) {
					exchangedUmdSessionKey = new byte[0];
				} else {
					exchangedUmdSessionKey = mDependency.getRemoteManagementCrypto().
							exchangeDekForLocalDek(new DekEncryptedData(umdSessionKey), ldek).getEncryptedData();
				}
			}

			public byte[] getExchangedMdSessionKey() {
				// Before the first exchange the field is null, so a new empty array is returned
				// instead.
				return exchangedMdSessionKey == null ? new byte[0] : exchangedMdSessionKey;
			}

			public byte[] getExchangedUmdSingleUseKey() {
				return exchangedUmdSingleUseKey == null ? new byte[0] : exchangedUmdSingleUseKey;
			}

			public byte[] getExchangedUmdSessionKey() {
				return exchangedUmdSessionKey == null ? new byte[0]	: exchangedUmdSessionKey;
			}
		};
	}
}
