/*
 * Two CVM priority options, each mapped to a fixed string returned by getValue.
 */
package mobi.ixtevan.vtswrapper.sdk.models.cvm;

/**
 * CVM Priority
 */
public enum CvmPriority {
    ONLINE_PIN("ONLINEPIN"),
    CDCVM("CDCVM");

    String value;
    CvmPriority(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
