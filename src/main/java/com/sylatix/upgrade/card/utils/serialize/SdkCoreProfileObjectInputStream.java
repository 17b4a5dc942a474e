/*
 * Deserializes a stored card profile while refusing any class outside a fixed list.
 * ObjectInputStream calls resolveClass for each class descriptor it meets in the stream. Only the
 * listed profile implementation classes, their record array, and the String and byte arrays get
 * resolved. Any other class stops the read with InvalidClassException before an instance of it is
 * created.
 */
package com.sylatix.upgrade.card.utils.serialize;

import com.sylatix.upgrade.card.profile.SdkCoreAlternateContactlessPaymentDataImpl;
import com.sylatix.upgrade.card.profile.SdkCoreBusinessLogicModuleImpl;
import com.sylatix.upgrade.card.profile.SdkCoreCardRiskManagementDataImpl;
import com.sylatix.upgrade.card.profile.SdkCoreContactlessPaymentDataImpl;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.card.profile.SdkCoreIccPrivateKeyCrtComponentsImpl;
import com.sylatix.upgrade.card.profile.SdkCoreMChipCvmIssuerOptionsImpl;
import com.sylatix.upgrade.card.profile.SdkCoreMagstripeCvmIssuerOptionsImpl;
import com.sylatix.upgrade.card.profile.SdkCoreMppLiteModuleImpl;
import com.sylatix.upgrade.card.profile.SdkCoreRecordsImpl;
import com.sylatix.upgrade.card.profile.SdkCoreRemotePaymentDataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream extension for controlled deserialization of Sdk Core Profile
 *
 */
public class SdkCoreProfileObjectInputStream extends ObjectInputStream {

    /**
     * Constructor
     *
     * @param inputStream The input stream
     * @throws IOException Signals a general I/O-related exception.
     */
    public SdkCoreProfileObjectInputStream(InputStream inputStream) throws IOException {
        // The superclass constructor reads and checks the serialization stream header right away,
        // so it can block or throw here before any object is read.
        super(inputStream);
    }

    /** {@inheritDoc} */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
        // control which type of class are allowed to be deserialized to avoid Java Deserialization Vulnerability

        if (osc.getName().equals(SdkCoreDigitizedCardProfileImpl.class.getName()) ||
                osc.getName().equals(SdkCoreAlternateContactlessPaymentDataImpl.class.getName()) ||
                osc.getName().equals(SdkCoreBusinessLogicModuleImpl.class.getName()) ||
                osc.getName().equals(SdkCoreCardRiskManagementDataImpl.class.getName()) ||
                osc.getName().equals(SdkCoreContactlessPaymentDataImpl.class.getName()) ||
                osc.getName().equals(SdkCoreIccPrivateKeyCrtComponentsImpl.class.getName()) ||
                osc.getName().equals(SdkCoreMagstripeCvmIssuerOptionsImpl.class.getName()) ||
                osc.getName().equals(SdkCoreMChipCvmIssuerOptionsImpl.class.getName()) ||
                osc.getName().equals(SdkCoreMppLiteModuleImpl.class.getName()) ||
                osc.getName().equals(SdkCoreRecordsImpl.class.getName()) ||
                osc.getName().equals(SdkCoreRemotePaymentDataImpl.class.getName()) ||
                osc.getName().equals(String[].class.getName()) ||
                osc.getName().equals(byte[].class.getName()) ||
                osc.getName().equals(SdkCoreRecordsImpl[].class.getName())) {
            // Names are compared exactly, and array types go by their JVM names, so byte[] matches
            // "[B". A new serializable field type or superclass in a profile class must be added
            // to this list, or reading a profile that uses it fails.
            return super.resolveClass(osc);
        }

        // The rejected class name is put into the exception so the caller can see which type was
        // refused. Fields of primitive type need no entry here, since they carry no class
        // descriptor.
        throw new InvalidClassException("Unauthorized deserialization attempt", osc.getName());
    }
}
