package com.sylatix.mpsdk.remotemanagement.communicator;

import com.sylatix.mpsdk.remotemanagement.api.ChangeMobilePinApi;
import com.sylatix.mpsdk.remotemanagement.api.DeleteCardApi;
import com.sylatix.mpsdk.remotemanagement.api.GetSystemHealthApi;
import com.sylatix.mpsdk.remotemanagement.api.GetTaskStatusApi;
import com.sylatix.mpsdk.remotemanagement.api.NotifyProvisionApi;
import com.sylatix.mpsdk.remotemanagement.api.ProvisionApi;
import com.sylatix.mpsdk.remotemanagement.api.ReProvisionApi;
import com.sylatix.mpsdk.remotemanagement.api.ReplenishApi;
import com.sylatix.mpsdk.remotemanagement.api.RequestSessionApi;
import com.sylatix.mpsdk.remotemanagement.api.SetMobilePinApi;
import com.sylatix.mpsdk.remotemanagement.api.input.ChangeMobilePinApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.DeleteCardApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.GetTaskStatusApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.NotifyProvisionApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.ProvisionApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.ReplenishApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.SetMobilePinApiInput;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides factory method for creating CMS -D requests APIs
 */
public class CmsDApiFactory {

    /**
     * Shared by every create method of this factory and never reset, so each generated ID gets a
     * distinct suffix even when two are made in the same millisecond. AtomicLong keeps this true
     * when several threads create APIs at once.
     */
    private final AtomicLong mRequestCount = new AtomicLong();

    private Dependency                  mDependency;
    /**
     * Handed to each API when it is created; replacing it through setApiExecutionContext affects
     * only APIs created afterwards.
     */
    private ApiExecutionContext mApiExecutionContext;


    /**
     * creates the apis with the necessary dependencies
     *
     * @param dependency          dependencies passed to every created API
     * @param apiExecutionContext execution context passed to every created API
     */
    CmsDApiFactory(final Dependency dependency, final ApiExecutionContext apiExecutionContext) {
        // The constructor is package-private, so only classes in this package create factories.
        this.mDependency = dependency;
        this.mApiExecutionContext = apiExecutionContext;
    }


    public void setApiExecutionContext(ApiExecutionContext apiExecutionContext) {
        // APIs created earlier were given the previous context reference and are not switched by
        // this call.
        mApiExecutionContext = apiExecutionContext;
    }


    /**
     * Creates the Request Session API
     *
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public RequestSessionApi createRequestSessionApi(final CmsDApiResponseHandler apiResponseHandler) {

        // The session request carries no caller data, so an empty input is sent.
        CmsDApiInput apiInput = new CmsDApiInput();
        // Every create method uses up one request ID, even if the returned API is never executed.
        return new RequestSessionApi(mDependency, mApiExecutionContext, generateRequestId(), apiInput, apiResponseHandler);
    }


    /**
     * Creates the Provision API
     *
     * @param input               provisioning information to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public ProvisionApi createProvisionApi(final ProvisionApiInput input, final CmsDApiResponseHandler
            apiResponseHandler) {
        return new ProvisionApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler);
    }

    /**
     * Creates the Provision Notification API
     *
     * @param input               to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public NotifyProvisionApi createNotifyProvisionApi(final NotifyProvisionApiInput input, final
    CmsDApiResponseHandler apiResponseHandler) {
        // Passes false as the last argument; createNotifyReProvisionApi builds the same type with
        // the flag set to true.
        return new NotifyProvisionApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler, false);
    }

    /**
     * Creates the Re-provision API
     *
     * @param input               provisioning information to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public ReProvisionApi createReProvisionApi(final ProvisionApiInput input, final CmsDApiResponseHandler
            apiResponseHandler) {
        return new ReProvisionApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler);
    }

    /**
     * Creates the Re-provision Notification API
     *
     * @param input               to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public NotifyProvisionApi createNotifyReProvisionApi(final NotifyProvisionApiInput input, final
    CmsDApiResponseHandler apiResponseHandler) {
        // Same construction as createNotifyProvisionApi, except that the re-provision flag is true.
        return new NotifyProvisionApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler, true);
    }



    /**
     * Creates the Replenish API
     *
     * @param input               replenish information to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public ReplenishApi createReplenishApi(final ReplenishApiInput input, final
    CmsDApiResponseHandler apiResponseHandler) {
        return new ReplenishApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler);
    }


    /**
     * Creates the Set Mobile PIN API
     *
     * @param input               set mobile PIN information to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public SetMobilePinApi createSetMobilePinApi(final SetMobilePinApiInput input, final
    CmsDApiResponseHandler apiResponseHandler) {
        return new SetMobilePinApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler);
    }


    /**
     * Creates the Change Mobile PIN API
     *
     * @param input               change mobile PIN information to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public ChangeMobilePinApi createChangeMobilePinApi(final ChangeMobilePinApiInput input, final
    CmsDApiResponseHandler apiResponseHandler) {
        return new ChangeMobilePinApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler);
    }


    /**
     * Creates the Delete Card API
     *
     * @param input               delete card information to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public DeleteCardApi createDeleteCardApi(final DeleteCardApiInput input, final
    CmsDApiResponseHandler apiResponseHandler) {
        return new DeleteCardApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler);
    }

    /**
     * Creates the Get Task Status API
     *
     * @param input               with the Operation Id information to be sent to backend
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public GetTaskStatusApi createGetTaskStatusApi(final GetTaskStatusApiInput input, final
    CmsDApiResponseHandler apiResponseHandler) {
        return new GetTaskStatusApi(mDependency, mApiExecutionContext, generateRequestId(), input, apiResponseHandler);
    }


    /**
     * Creates the getSystemHealth API
     *
     * @param apiResponseHandler response handler to be called upon backend response
     * @return Api to be executed
     */
    public GetSystemHealthApi createGetSystemHealthApi(CmsDApiResponseHandler apiResponseHandler) {
        // Like the session request, the health check sends an empty input.
        CmsDApiInput apiInput = new CmsDApiInput();
        return new GetSystemHealthApi(mDependency, mApiExecutionContext, generateRequestId(), apiInput, apiResponseHandler);
    }

    /**
     * Generates a ID based on the current universal time
     *
     * @return ID based on the current universal time
     */
    private String generateRequestId() {
        // UTC and Locale.US keep the ID independent of the device time zone and locale, so it is
        // always made of ASCII digits.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // this method may run on concurrent callers.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        // The timestamp part is always 17 digits, followed by the unpadded counter: counter 7
        // gives an 18-character ID, counter 12 gives 19. Because the timestamp has a fixed width
        // and the counter only grows, IDs from one factory do not repeat.
        return simpleDateFormat.format(calendar.getTime()) + String.valueOf(mRequestCount.incrementAndGet());
    }


}
