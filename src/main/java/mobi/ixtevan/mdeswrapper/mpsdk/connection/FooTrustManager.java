/*
 * Decides whether a TLS server's certificate chain is trusted, using a list of key stores and
 * trying three stages in turn. First the platform X509 trust manager built from the first store,
 * then PKIX path validation against each store after the chain is reordered root-last, and finally
 * a match of some chain certificate against a store's "ca" entry, together with a signature and
 * validity walk over the certificates before it. CertificateException is thrown when all three
 * stages fail. Client checks go straight to the platform manager, and each stage writes its result
 * to the log.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.connection;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;

public class FooTrustManager implements X509TrustManager {
    /**
     * Replaced by the caller's list in the constructor, which keeps that reference, so the
     * initializer list is never used; element 0 alone seeds the platform trust manager.
     */
    private ArrayList<KeyStore> trustStores = new ArrayList<>();
    /**
     * Stays null if the factory yields no managers; checkClientTrusted skips delegation in that
     * case.
     */
    private X509TrustManager originalX509TrustManager;

    public FooTrustManager(ArrayList<KeyStore> keyStores) throws NoSuchAlgorithmException, KeyStoreException {
        this.trustStores = keyStores;
        // Create and initialize the original TrustManagerFactory
        TrustManagerFactory originalTmf = TrustManagerFactory.getInstance("X509");
        // Only the first store feeds the platform manager; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        originalTmf.init(this.trustStores.get(0));
        // Extract the original X509TrustManager
        TrustManager[] trustManagers = originalTmf.getTrustManagers();
        if (trustManagers.length > 0) {
            originalX509TrustManager = (X509TrustManager) trustManagers[0];
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Set by whichever stage succeeds first; later stages run only while it is still false.
        boolean certificateValidated = false;
        LoggerHelper.e("Mdes", "checking "+ authType +" " + trustStores.size() + " trustStores : " + printChain(chain), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
        try {
            // Attempt validation with the original TrustManager
            originalX509TrustManager.checkServerTrusted(chain, authType);
            certificateValidated = true;
            LoggerHelper.e("Mdes", "Validated Successfully originalX509TrustManager", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            // Returning here skips the per-store PKIX loop and the fallback match entirely.
            return;
        } catch (CertificateException e) {
            LoggerHelper.e("Mdes", "Failed to validate chains : " + printChain(chain), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            LoggerHelper.e("Mdes", "Failed to validate originalX509TrustManager : " + CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
        }
        // Stores are tried in list order and the first successful validation ends the loop; any
        // exception, including one from reordering, moves on to the next store.
        for (int i = 0; i < trustStores.size(); i++) {
            KeyStore trustStore = trustStores.get(i);
            try {
                // Reorder the chain to ensure certificates are in the correct order
                X509Certificate[] reorderedChain = reorderCertificateChain(chain);
                // Now validate the reordered chain
                CertPathValidator validator = CertPathValidator.getInstance("PKIX");
                // For input [root, leaf, inter], reorderCertificateChain yields [leaf, inter,
                // root], giving the target-first order a CertPath expects.
                CertPath certPath = CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(reorderedChain));
                PKIXParameters params = new PKIXParameters(trustStore);
                // Turned off so that validation makes no CRL or OCSP lookups.
                params.setRevocationEnabled(false);
                validator.validate(certPath, params);
                certificateValidated = true;
                LoggerHelper.e("Mdes", "validated certificate successfully", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                LoggerHelper.e("Mdes", "validated certificate " + i + ": " + printChain(trustStore), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                break;
            } catch (Exception e) {
                LoggerHelper.e("Mdes", "Failed to validate certificate " + i + ": " + printChain(trustStore), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            }
        }
        if (!certificateValidated) {
            LoggerHelper.e("Mdes", "Failed to validate chains : " + printChain(chain), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            for (int i = 0; i < chain.length; i++) {
                X509Certificate element = chain[i];
                // For position i, the certificate must equal or be signed by some store's "ca"
                // entry, and positions 0..i must form a valid signed chain.
                if (checkCertificateSerial(element) && isChainLinked(chain, i)) {
                    certificateValidated = true;
                    break;
                }
            }
            if (!certificateValidated) {
                throw new CertificateException("checkServerTrusted: failed to validate certificate for chain: " + printChain(chain));
            }
        }

    }

    /**
     * Despite the name, no serial numbers are compared: a store matches when its "ca" entry equals
     * the certificate or its public key verifies the certificate's signature. Stores without that
     * alias are skipped, and any exception yields false.
     */
    private boolean checkCertificateSerial(X509Certificate certificate) {
        try {
            for (int i = 0; i < trustStores.size(); i++) {
                X509Certificate trustStoreCertificate = (X509Certificate) trustStores.get(i).getCertificate("ca");
                if (trustStoreCertificate == null || certificate == null) {
                    continue;
                }
                if (trustStoreCertificate.equals(certificate) || isSignedBy(certificate, trustStoreCertificate)) {
                    LoggerHelper.e("Mdes", "validated certificate " + i + ": " + printChain(trustStores.get(i)), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * verify throws on a bad signature or an unusable key, so any exception means not signed by
     * that issuer.
     */
    private boolean isSignedBy(X509Certificate certificate, X509Certificate issuer) {
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For chain [leaf, inter] with end 1, this checks that leaf is within its dates, that inter
     * has a CA basic constraint (value not negative), that inter's key verifies leaf, and that
     * inter is within its dates. With end 0 only the dates of chain[0] are checked.
     */
    private boolean isChainLinked(X509Certificate[] chain, int end) {
        try {
            for (int k = 0; k < end; k++) {
                chain[k].checkValidity();
                if (chain[k + 1].getBasicConstraints() < 0) {
                    return false;
                }
                chain[k].verify(chain[k + 1].getPublicKey());
            }
            chain[end].checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the result from the last slot backwards, starting at the root and repeatedly taking
     * the certificate it issued. Slots stay null if the walk stops early because the chain has a
     * break.
     */
    private X509Certificate[] reorderCertificateChain(X509Certificate[] chain) {
        X509Certificate[] reordered = new X509Certificate[chain.length];
        List<X509Certificate> certList = Arrays.asList(chain);
        // Find the root CA cert and place it last in the chain
        X509Certificate rootCert = findRootCert(certList);
        int index = chain.length - 1;
        // If findRootCert returned null, findSignedCert then throws on the null certificate, and
        // the caller's per-store catch absorbs it.
        reordered[index--] = rootCert;

        X509Certificate currentCert = rootCert;
        // The index check stops the walk once every slot is filled, even if issuer names form a
        // loop.
        while ((currentCert = findSignedCert(currentCert, certList)) != null && index >= 0) {
            reordered[index--] = currentCert;
        }

        return reordered;
    }

    /**
     * A certificate counts as the root when no certificate in the list has a subject equal to its
     * issuer, or when that match is itself, that is, self-issued. Only names are compared, not
     * signatures, and the first such certificate in list order wins.
     */
    private X509Certificate findRootCert(List<X509Certificate> chain) {
        for (X509Certificate cert : chain) {
            X509Certificate issuer = findSigner(cert, chain);
            if (issuer == null || issuer.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Returns the first certificate whose issuer name equals cert's subject, excluding cert itself
     * so that a self-issued root does not select itself again.
     */
    private X509Certificate findSignedCert(X509Certificate cert, List<X509Certificate> chain) {
        for (X509Certificate candidate : chain) {
            Principal issuerDN = cert.getSubjectDN();
            if (candidate.getIssuerDN().equals(issuerDN) && !candidate.equals(cert)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * May return cert itself when it is self-issued, which findRootCert uses to detect a root.
     */
    private X509Certificate findSigner(X509Certificate cert, List<X509Certificate> chain) {
        for (X509Certificate candidate : chain) {
            if (candidate.getSubjectDN().equals(cert.getIssuerDN())) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With no platform manager, the method returns without checking, so the chain is accepted.
        if (originalX509TrustManager != null) {
            originalX509TrustManager.checkClientTrusted(chain, authType);
        }
    }

    /**
     * Formats each certificate's names, hex serial number, validity dates and algorithms. On an
     * exception it keeps the text built so far and still appends the closing rule.
     */
    private String printChain(X509Certificate[] chain) {
        StringBuilder sb = new StringBuilder();
        sb.append("Certificate Chain\n");
        sb.append("=======================================================================");
        try {
            if (chain == null || chain.length == 0) {
                sb.append("No certificates in chain").append("\n");
                sb.append("=======================================================================");
                return sb.toString();
            }

            int index = 0;
            for (X509Certificate cert : chain) {
                if (cert == null) {
                    sb.append("Certificate ").append(index).append(": null").append("\n");
                    continue;
                }

                sb.append("Certificate ").append(index++).append(":\n");
                sb.append("  Subject: ").append(cert.getSubjectDN().getName()).append("\n");
                sb.append("  Issuer: ").append(cert.getIssuerDN().getName()).append("\n");
                sb.append("  Serial Number: ").append(cert.getSerialNumber().toString(16)).append("\n");
                sb.append("  Valid From: ").append(cert.getNotBefore()).append("\n");
                sb.append("  Valid Until: ").append(cert.getNotAfter()).append("\n");
                sb.append("  Signature Algorithm: ").append(cert.getSigAlgName()).append("\n");
                sb.append("  Public Key Algorithm: ").append(cert.getPublicKey().getAlgorithm()).append("\n");
                sb.append("  SigAlgOID: ").append(cert.getSigAlgOID()).append("\n");
                sb.append("-----------------------------------------------------------------------").append("\n");
            }
            sb.append("End of Certificate Chain").append("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append("=======================================================================");
        return sb.toString();
    }

    /**
     * Shows the store's "ca" entry when present, otherwise the store object's own string.
     */
    private String printChain(KeyStore trustStore) {
        StringBuilder sb = new StringBuilder();
        try {
            if (trustStore.containsAlias("ca")) {
                sb.append(trustStore.getCertificate("ca"));
            } else {
                sb.append(trustStore.toString());
            }
        } catch (Exception e) {
            sb.append(trustStore.toString());
        }
        return sb.toString();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports no issuers at all, not the certificates held in the stores.
        return new X509Certificate[0];
    }

}
