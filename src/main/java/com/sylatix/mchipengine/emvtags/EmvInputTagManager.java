package com.sylatix.mchipengine.emvtags;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.AmountOtherModel;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.CurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.CvmResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.DataAuthenticationCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.EmvInputTagModelBase;
import com.sylatix.mchipengine.emvtags.models.input.IccDynamicNumberModel;
import com.sylatix.mchipengine.emvtags.models.input.MerchantCategoryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.MerchantNameAndLocationModel;
import com.sylatix.mchipengine.emvtags.models.input.MobileSupportIndicatorModel;
import com.sylatix.mchipengine.emvtags.models.input.ModelBuilder;
import com.sylatix.mchipengine.emvtags.models.input.Tags;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCapabilitiesModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalRiskManagementDataModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionDateModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberLongModel;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

import java.util.LinkedHashMap;

/**
 * Keeps two stores keyed by tag. Tags with a model builder in Tags get typed models, and all other
 * tags keep their raw bytes. Both maps preserve insertion order, and every lookup relies on
 * MChipByteArray equality for its keys.
 */
public class EmvInputTagManager {

    private LinkedHashMap<MChipByteArray, EmvInputTagModelBase> mModels;
    private LinkedHashMap<MChipByteArray, MChipByteArray> mRawModels;
    private MChipLogger mLogger;

    public EmvInputTagManager() {
        this.mModels = new LinkedHashMap<>();
        this.mRawModels = new LinkedHashMap<>();
        this.mLogger = MChipLoggerInstance.getInstance();
    }

    /**
     * Adds a new EMV Input Tag model instance to the store. If the model already exists, then its
     * existing Value will be overwritten with the newly provided Value.
     *
     * @param tlvObj
     */
    public void addModel(TlvObject tlvObj) throws InvalidInputException {
        // Create a new EMV Tag model instance if one doesn't exist
        if (!mModels.containsKey(tlvObj.getTag())) {
            // A null builder means Tags defines no model for this tag.
            ModelBuilder builder = Tags.getInputTagModelBuilder(tlvObj.getTag());
            if (builder != null) {
                mModels.put(tlvObj.getTag(), builder.newInstance());
            } else {
                // This path runs every time an unknown tag arrives because only mModels is checked
                // above, so a repeated unknown tag keeps the last value.
                mRawModels.put(tlvObj.getTag(), tlvObj.getValue());
                mLogger.d("## Setting raw value, tlv=%s", tlvObj.getTag().toHexString() + "|" + tlvObj.getLength().toHexString() + "|" + tlvObj.getValue().toHexString());
            }
        }

        // This checks again because the branch above may have just inserted a fresh default model.
        // Both new and existing models get their value here, so a duplicate known tag overwrites
        // the earlier value.
        if (mModels.containsKey(tlvObj.getTag())) {
            // Update the model instance with the provided value
            EmvInputTagModelBase model = mModels.get(tlvObj.getTag());
            mLogger.d("## Setting value for model %s, tlv=%s", model.getClass().getSimpleName(), tlvObj.getTag().toHexString() + "|" + tlvObj.getLength().toHexString() + "|" + tlvObj.getValue().toHexString());
            // A new model is already in the store before setValue runs. If setValue throws, that
            // model stays stored in whatever state setValue left it.
            model.setValue(tlvObj.getValue());
        }
    }

    /**
     * Adds a new model to the store
     *
     * @param model
     */
    public void addModel(EmvInputTagModelBase model) {
        MChipByteArray modelTag = model.getTag();
        // This replaces any model already stored under the same tag, whatever its class.
        // mRawModels is left untouched.
        mModels.put(modelTag, model);
        mLogger.d("## Adding new model %s, tag %s, value %s", model.getClass().getSimpleName(), modelTag, model.getValue());
    }

    /**
     * Returns the model identified by the class of the base model
     *
     * @param modelClass
     * @return EMV Input Tag Instance
     * @throws ModelNotFoundException
     */
    private <T extends EmvInputTagModelBase> T getModel(Class<T> modelClass) throws ModelNotFoundException {
        // The tag is resolved from the class through Tags, not from any stored instance.
        MChipByteArray modelTag = Tags.getTag(modelClass);
        if (!mModels.containsKey(modelTag)) {
            mLogger.w("## Model %s with tag %s not found", modelClass.getSimpleName(), modelTag);
            throw new ModelNotFoundException();
        }
        // This is an unchecked cast. If addModel(EmvInputTagModelBase) stored a different class
        // under this tag, the ClassCastException surfaces at the caller.
        return (T) mModels.get(modelTag);
    }

    /**
     * Gets the model of the provided class or returns a new default instance of it if it is not found.
     *
     * @param tag
     * @return EMV Input Tag Instance or Default
     */
    public <T extends EmvInputTagModelBase> T getModelOrDefault(Class<T> tag) {
        // A stored model is returned as is. The same cast caveat as getModel applies.
        MChipByteArray modelTag = Tags.getTag(tag);
        if (mModels.containsKey(modelTag))
            return (T) mModels.get(modelTag);
        else
            mLogger.w("## Model %s with tag %s not found. Returning default model.", tag.getSimpleName(), modelTag);
        // The default is not stored, so every call for a missing tag returns a new instance and
        // changes to it are lost. If Tags has no builder for the tag, this line throws
        // NullPointerException.
        return (T) Tags.getInputTagModelBuilder(modelTag).newInstance();
    }

    /**
     * Gets a new default instance of the requested model.
     *
     * @param tag
     * @return Default EMV Input Tag Instance
     */
    public <T extends EmvInputTagModelBase> T getDefault(Class<T> tag) {
        // This never looks at the store and always returns a new instance.
        return (T) Tags.getInputTagModelBuilder(tag).newInstance();
    }

    /**
     * Gets the raw value of the model with the provided tag as TLV Object. Throws exception if the model is not found.
     *
     * @param modelClass
     * @return TLV Object
     * @throws ModelNotFoundException
     */
    public TlvObject getTlv(Class<? extends EmvInputTagModelBase> modelClass) throws ModelNotFoundException, InvalidInputException, InvalidLengthException, InvalidTagException {
        MChipByteArray modelTag = Tags.getTag(modelClass);
        if (!mModels.containsKey(modelTag)) {
            mLogger.w("## Model %s with tag %s not found", modelClass.getSimpleName(), modelTag);
            throw new ModelNotFoundException();
        }
        // The TLV carries the model's raw value rather than its getValue result.
        return new TlvObject(modelTag, mModels.get(modelTag).getRawValue());
    }

    /**
     * Returns value for given tag or null if not exist
     * @param tag
     * @return
     */

    public MChipByteArray getRawModel(MChipByteArray tag){
        // This holds only tags that had no model builder when added. A tag known to Tags never
        // appears here, and null means the tag was never received.
        MChipByteArray value = mRawModels.get(tag);
        if(value == null) mLogger.w("## Raw model for tag %s not found", tag);
        return  value;
    }

    /**
     * Gets the Authorized Amount
     *
     * @return
     * @throws ModelNotFoundException
     */
    public AuthorizedAmountModel getAuthorizedAmount() throws ModelNotFoundException {
        // Like every typed getter below, this throws ModelNotFoundException unless the tag was
        // added earlier. getModelOrDefault returns a fallback instead.
        return getModel(AuthorizedAmountModel.class);
    }

    /**
     * Gets the Amount Other
     *
     * @return
     * @throws ModelNotFoundException
     */
    public AmountOtherModel getAmountOther() throws ModelNotFoundException {
        return getModel(AmountOtherModel.class);
    }

    /**
     * Gets the Application Currency Code
     *
     * @return
     * @throws ModelNotFoundException
     */
    public CurrencyCodeModel getCurrencyCode() throws ModelNotFoundException {
        return getModel(CurrencyCodeModel.class);
    }

    /**
     * Gets the Transaction Currency Code
     *
     * @return
     * @throws ModelNotFoundException
     */
    public TransactionCurrencyCodeModel getTransactionCurrencyCode() throws ModelNotFoundException {
        return getModel(TransactionCurrencyCodeModel.class);
    }

    /**
     * Gets the Terminal Type
     *
     * @return
     * @throws ModelNotFoundException
     */
    public TerminalTypeModel getTerminalType() throws ModelNotFoundException {
        return getModel(TerminalTypeModel.class);
    }

    /**
     * Gets the Terminal Risk Management Data
     *
     * @return
     * @throws ModelNotFoundException
     */
    public TerminalRiskManagementDataModel getTerminalRiskManagementData() throws ModelNotFoundException {
        return getModel(TerminalRiskManagementDataModel.class);
    }

    /**
     * Gets the Terminal Country Code
     *
     * @return
     * @throws ModelNotFoundException
     */
    public TerminalCountryCodeModel getTerminalCountryCode() throws ModelNotFoundException {
        return getModel(TerminalCountryCodeModel.class);
    }

    /**
     * Gets the Transaction Type
     *
     * @return
     * @throws ModelNotFoundException
     */
    public TransactionTypeModel getTransactionType() throws ModelNotFoundException {
        return getModel(TransactionTypeModel.class);
    }

    /**
     * Gets the Merchant Category Code
     *
     * @return
     * @throws ModelNotFoundException
     */
    public MerchantCategoryCodeModel getMerchantCategoryCode() throws ModelNotFoundException {
        return getModel(MerchantCategoryCodeModel.class);
    }

    /**
     * Gets the Mobile Support Indicator
     *
     * @return
     * @throws ModelNotFoundException
     */
    public MobileSupportIndicatorModel getMobileSupportIndicator() throws ModelNotFoundException {
        return getModel(MobileSupportIndicatorModel.class);
    }

    /**
     * Gets the Unpredictable Number
     *
     * @return
     * @throws ModelNotFoundException
     */
    public UnpredictableNumberByteModel getUnpredictableNumberByte() throws ModelNotFoundException {
        return getModel(UnpredictableNumberByteModel.class);
    }

    /**
     * Gets the Unpredictable Number
     *
     * @return
     * @throws ModelNotFoundException
     */
    public UnpredictableNumberLongModel getUnpredictableNumberLong() throws ModelNotFoundException {
        return getModel(UnpredictableNumberLongModel.class);
    }

    /**
     * Gets the Transaction Date
     *
     * @return
     * @throws ModelNotFoundException
     */
    public TransactionDateModel getTransactionDate() throws ModelNotFoundException {
        return getModel(TransactionDateModel.class);
    }

    /**
     * Gets the Terminal Verification Results
     *
     * @return
     * @throws ModelNotFoundException
     */
    public TerminalVerificationResultsModel getTerminalVerificationResults() throws ModelNotFoundException {
        return getModel(TerminalVerificationResultsModel.class);
    }

    /**
     * Gets the Data Authentication Code
     *
     * @return
     * @throws ModelNotFoundException
     */
    public DataAuthenticationCodeModel getDataAuthenticationCode() throws ModelNotFoundException {
        return getModel(DataAuthenticationCodeModel.class);
    }

    /**
     * Gets the ICC Dynamic Number
     *
     * @return
     * @throws ModelNotFoundException
     */
    public IccDynamicNumberModel getIccDynamicNumber() throws ModelNotFoundException {
        return getModel(IccDynamicNumberModel.class);
    }

    /**
     * Gets the CVM Results
     *
     * @return
     * @throws ModelNotFoundException
     */
    public CvmResultsModel getCvmResults() throws ModelNotFoundException {
        return getModel(CvmResultsModel.class);
    }

    /**
     * Gets the Terminal Capabilities
     *
     * @return
     * @throws ModelNotFoundException
     */
    public TerminalCapabilitiesModel getTerminalCapabilities() throws ModelNotFoundException {
        return getModel(TerminalCapabilitiesModel.class);
    }

    /**
     * Gets the Merchant Name And Location
     *
     * @return
     * @throws ModelNotFoundException
     */
    public MerchantNameAndLocationModel getMerchantNameAndLocation() throws ModelNotFoundException {
        return getModel(MerchantNameAndLocationModel.class);
    }
}
