/*
 * Holds the settings for the wrapper: server connection, card-scheme switches, Visa identifiers,
 * push notification display, token timeouts, and the security and log flags. The constructor
 * stores the server URL, its SSL public key and the host APDU service class, sets the defaults,
 * and reads the package name from the Application. Everything else is changed through setters
 * afterward. Whether Visa and Mastercard are usable is worked out each time it is read rather than
 * stored, so the answer depends on which setters ran before the call.
 */
package mobi.ixtevan.hcebasewrapper.config;

import android.app.Application;
import android.nfc.cardemulation.HostApduService;

public class HceConfig {

    /**
     * The constructor defaults these flags: withoutSecurityChecks false, logging true, token
     * deletion after notification timeout true, and the step-up support check true.
     */
    private boolean withoutSecurityChecks;
    private boolean withLogEnabled;
    private boolean deleteMdesTokenAfterNotificationTimeout;
    /**
     * Service class used for card emulation. A null value makes isMastercardEnabled report false
     * even when the Mastercard switch is on.
     */
    private Class<? extends HostApduService>  hostApduClass;
    /**
     * Stays null until setPublicKeyForVisaSignatureVerification is called.
     */
    private String publicKeyForVisaSignatureVerification;
    private boolean checkForSupportedStepUpRequests;

    private String serverURL;
    private String serverSSLPublicKey;
    private String applicationPackageName;

    /**
     * Both Visa identifiers stay null until setupVisaConfiguration runs, and isVisaEnabled
     * requires both of them.
     */
    private String visaAppId;
    private String visaClientWalletAccountId;
    /**
     * Set true in the constructor and has no setter, so it is always true.
     */
    private boolean isVisaThirdParty;

    /**
     * The push ID has no default and stays null until setPushID is called. The constructor sets
     * the title to an empty string and both icon ids to 0.
     */
    private String pushID;
    private String pushTitle;
    private int pushSilhouetteIcon;
    /**
     * Milliseconds, per their accessors. With no constructor default they read 0 until set.
     */
    private int mdesTokenCreationTimeout;
    private int mdesTokenActivationTimeout;

    /**
     * appId, projectId and apiKey stay null until their setters run.
     */
    private String appId;
    private String projectId;
    private String apiKey;

    /**
     * Defaults to false, so shouldShowAlertsOnErrors returns true unless setHideAlerts(true) is
     * called.
     */
    private boolean hideAlerts;

    private int pushIcon;

    /**
     * Raw scheme switches, both true by default. isVisaEnabled and isMastercardEnabled combine
     * them with further conditions.
     */
    private boolean visaEnabled;
    private boolean mastercardEnabled;

    private boolean localTokenizationEnabled;

    /**
     * Nothing is validated: serverURL, the key and the service class are stored as given, even
     * when null. With a null application the package name stays null unless
     * setApplicationPackageName is called later.
     */
    public HceConfig(Application application, String serverURL, String serverSSLPublicKey, Class<? extends HostApduService> hostApduClass){
        this.withoutSecurityChecks = false;
        this.withLogEnabled = true;
        this.deleteMdesTokenAfterNotificationTimeout = true;
        this.publicKeyForVisaSignatureVerification = null;
        this.checkForSupportedStepUpRequests = true;

        this.isVisaThirdParty = true;

        this.pushTitle = "";
        this.pushSilhouetteIcon = 0;
        this.pushIcon = 0;

        this.visaEnabled = true;
        this.mastercardEnabled = true;

        this.localTokenizationEnabled = true;

        this.serverURL = serverURL;
        this.serverSSLPublicKey = serverSSLPublicKey;

        this.hostApduClass = hostApduClass;

        if(application != null){
            this.applicationPackageName = application.getPackageName();
        }
    }

    /**
     * Sets both Visa identifiers together. Passing either one as null makes isVisaEnabled return
     * false.
     */
    public void setupVisaConfiguration(String visaAppId, String visaClientWalletAccountId){
        this.visaAppId = visaAppId;
        this.visaClientWalletAccountId = visaClientWalletAccountId;
    }

    public boolean isWithLogEnabled(){
        return withLogEnabled;
    }

    public void setWithLogEnabled(boolean withLogEnabled){
        this.withLogEnabled = withLogEnabled;
    }

    /**
     * Example: visaEnabled true and visaAppId set, but the wallet account id null, gives false.
     * Visa needs both the switch and a completed setupVisaConfiguration.
     */
    public boolean isVisaEnabled(){
        return this.visaEnabled && this.visaAppId != null && this.visaClientWalletAccountId != null;
    }

    /**
     * True only when the switch is on and a service class was passed to the constructor. There is
     * no setter for that class, so a null given there keeps Mastercard off for this instance.
     */
    public boolean isMastercardEnabled(){
        return this.mastercardEnabled && this.hostApduClass != null;
    }

    public boolean isLocalTokenizationEnabled(){
        return this.localTokenizationEnabled;
    }

    public void setVisaEnabled(boolean visaEnabled){
        this.visaEnabled = visaEnabled;
    }

    public void setMastercardEnabled(boolean mastercardEnabled){
        this.mastercardEnabled = mastercardEnabled;
    }

    public void setLocalTokenizationEnabled(boolean localTokenizationEnabled){
        this.localTokenizationEnabled = localTokenizationEnabled;
    }

    public String getServerURL(){
        return serverURL;
    }

    public String getServerSSLPublicKey(){
        return serverSSLPublicKey;
    }

    public String getApplicationPackageName(){
        return applicationPackageName;
    }

    public void setApplicationPackageName(String applicationPackageName){
        this.applicationPackageName = applicationPackageName;
    }

    public Class<? extends HostApduService> getHostApduClass(){
        return this.hostApduClass;
    }

    public String getVisaAppId(){
        return this.visaAppId;
    }

    public void setPublicKeyForVisaSignatureVerification(String publicKeyForVisaSignatureVerification){
        this.publicKeyForVisaSignatureVerification = publicKeyForVisaSignatureVerification;
    }

    public String getPublicKeyForVisaSignatureVerification(){
        return this.publicKeyForVisaSignatureVerification;
    }

    public String getVisaClientWalletAccountId(){
        return this.visaClientWalletAccountId;
    }

    public boolean isVisaThirdParty() {
        return isVisaThirdParty;
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Inverts hideAlerts rather than keeping a separate show flag.
     */
    public boolean shouldShowAlertsOnErrors(){
        return !hideAlerts;
    }

    public void setHideAlerts(boolean hideAlerts) {
        this.hideAlerts = hideAlerts;
    }

    public String getPushTitle() {
        return pushTitle;
    }

    public void setPushTitle(String pushTitle) {
        this.pushTitle = pushTitle;
    }

    public int getPushSilhouetteIcon() {
        return pushSilhouetteIcon;
    }

    public void setPushSilhouetteIcon(int pushSilhouetteIcon) {
        this.pushSilhouetteIcon = pushSilhouetteIcon;
    }

    public int getPushIcon() {
        return pushIcon;
    }

    public void setPushIcon(int pushIcon) {
        this.pushIcon = pushIcon;
    }

    public void setWithoutSecurityChecks(boolean withoutSecurityChecks) {
        this.withoutSecurityChecks = withoutSecurityChecks;
    }

    public boolean isWithoutSecurityChecks() {
        return withoutSecurityChecks;
    }

    public void setDeleteMdesTokenAfterNotificationTimeout(boolean deleteMdesTokenAfterNotificationTimeout){
        this.deleteMdesTokenAfterNotificationTimeout = deleteMdesTokenAfterNotificationTimeout;
    }

    public boolean isDeleteMdesTokenAfterNotificationTimeout(){
        return this.deleteMdesTokenAfterNotificationTimeout;
    }

    /**
     * Returns the mdesTokenCreationTimeout field, which reads 0 if never set.
     */
    public int getMdesTokenCreationTimeoutInMilliSeconds() {
        return mdesTokenCreationTimeout;
    }

    public void setMdesTokenCreationTimeoutInMilliSeconds(int mdesTokenCreationTimeoutInMilliSeconds) {
        this.mdesTokenCreationTimeout = mdesTokenCreationTimeoutInMilliSeconds;
    }

    public int getMdesTokenActivationTimeoutInMilliSeconds() {
        return mdesTokenActivationTimeout;
    }

    public void setMdesTokenActivationTimeoutInMilliSeconds(int mdesTokenActivationTimeoutInMilliSeconds) {
        this.mdesTokenActivationTimeout = mdesTokenActivationTimeoutInMilliSeconds;
    }

    /**
     * Defaults to true from the constructor.
     */
    public boolean getCheckForSupportedStepUpRequests(){
        return checkForSupportedStepUpRequests;
    }

    public void setCheckForSupportedStepUpRequests(boolean checkForSupportedStepUpRequests){
        this.checkForSupportedStepUpRequests = checkForSupportedStepUpRequests;
    }
}
