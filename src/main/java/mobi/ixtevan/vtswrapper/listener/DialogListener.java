package mobi.ixtevan.vtswrapper.listener;

/**
 * Button of the notice dialogs shown by BaseProvisionVisaCardUtil.
 */
public interface DialogListener {

    void onPositiveButtonClicked();
}
