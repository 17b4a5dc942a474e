package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.card.utils.serialize.SdkCoreProfileObjectInputStream;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Card profile in the SDK Core layout. Its stored form (getContent) is the Java serialization of
 * this object graph, read back by build through SdkCoreProfileObjectInputStream, so the class
 * names, field names and serialVersionUIDs of the whole graph are part of the stored format.
 */
public class SdkCoreDigitizedCardProfileImpl implements DigitizedCardProfile, Serializable {

    private static final long serialVersionUID = 3934255853206328497L;
    private String digitizedCardId;
    private byte[] cardMetadata;
    private int maximumPinTry;
    private MppLiteModule mppLiteModule;
    private BusinessLogicModule businessLogicModule;

    /**
     * Copies the profile, rewrapping its modules in the SdkCore implementations.
     */
    public SdkCoreDigitizedCardProfileImpl(DigitizedCardProfile digitizedCardProfile) {
        super();
        this.digitizedCardId = digitizedCardProfile.getDigitizedCardId();
        this.cardMetadata = digitizedCardProfile.getCardMetadata();
        this.maximumPinTry = digitizedCardProfile.getMaximumPinTry();
        this.mppLiteModule = new SdkCoreMppLiteModuleImpl(digitizedCardProfile.getMppLiteModule());
        this.businessLogicModule = new SdkCoreBusinessLogicModuleImpl(digitizedCardProfile.getBusinessLogicModule());
    }

    /**
     * Reads a profile stored by getContent. Bytes that are not such a profile, or that name a class
     * outside the allowed SdkCore set, throw IllegalArgumentException.
     */
    public static SdkCoreDigitizedCardProfileImpl build(byte[] content) {
        try (SdkCoreProfileObjectInputStream inputStream =
                     new SdkCoreProfileObjectInputStream(new ByteArrayInputStream(content))) {
            return (SdkCoreDigitizedCardProfileImpl) inputStream.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalArgumentException("Invalid card profile: " + e, e);
        }
    }

    @Override
    public byte[] getContent() {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (ObjectOutputStream outputStream = new ObjectOutputStream(content)) {
            outputStream.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to serialize the card profile", e);
        }
        return content.toByteArray();
    }

    @Override
    public String getDigitizedCardId() {
        return digitizedCardId;
    }

    @Deprecated
    @Override
    public byte[] getCardMetadata() {
        return cardMetadata;
    }

    @Override
    public int getMaximumPinTry() {
        return maximumPinTry;
    }

    @Override
    public MppLiteModule getMppLiteModule() {
        return mppLiteModule;
    }

    @Override
    public BusinessLogicModule getBusinessLogicModule() {
        return businessLogicModule;
    }

    /**
     * Clears the metadata bytes and drops the modules; the profile cannot be used afterwards.
     */
    @Override
    public void wipe() {
        if (cardMetadata != null) {
            Arrays.fill(cardMetadata, (byte) 0);
        }
        mppLiteModule = null;
        businessLogicModule = null;
    }
}
