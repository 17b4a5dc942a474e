/*
 * Connects a host-card-emulation wallet SDK to React Native JavaScript. From JS it can enroll the
 * device, add cards, list cards by their last four PAN digits, read or set the default contactless
 * card, delete cards, and start or cancel a payment. Every card call goes through the
 * FooHceWrapper singleton, which initializeHce configures and EnrollDevice initializes when it is
 * not yet set up. Results go back through a Promise or, while a card is being added, as boolean
 * "DataFromAndroid" events from a registered listener. Most lookups match the last four characters
 * of a JS string against each card's last-four PAN, so two cards that share those digits resolve
 * to the first one in the SDK's list order.
 */
package com.brararen.zaincash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

import java.util.ArrayList;
import java.util.List;

import mobi.ixtevan.foohcewrapper.sdk.FooHceWrapper;
import mobi.ixtevan.foohcewrapper.sdk.HceWrapperBaseListener;
import mobi.ixtevan.hcebasewrapper.config.HceConfig;
import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.exception.SecurityThreatException;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.object.AddCardRequest;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcebasewrapper.object.TransactionHistory;
import mobi.ixtevan.hcedemo.HceValues;
import mobi.ixtevan.hcedemo.service.ServiceNfc;

public class BirdgeModule extends ReactContextBaseJavaModule {
  /**
   * Built in AddToCard just before addCard and read again by that listener's
   * onTermsAndConditionsGot to continue provisioning, so it must hold the request for the card
   * being added; a second AddToCard overwrites it.
   */
  private AddCardRequest addCardRequest;
  private ReactApplicationContext Context;
  /**
   * Captured once at construction and not refreshed, so it does not follow later activity changes.
   */
  private Activity activity;

  public BirdgeModule() {
  }

  public BirdgeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.Context = reactContext;
    this.activity = reactContext.getCurrentActivity();
  }

  /**
   * Static, so all instances of the module in the process share it; starts empty, is written by
   * setValue from JS and read by the public static getValueToSend.
   */
  private static String valueToSend = "";

  public static String getValueToSend() {
    return valueToSend;
  }

  /**
   * Written from JS through setPreventBackPress and exposed to native code by
   * shouldPreventBackPress, which is not a bridge method.
   */
  private boolean preventBackPress = false;
  private boolean isAdded = false;



  @ReactMethod
  public void setPreventBackPress(boolean value) {
    preventBackPress = value;
  }

  public boolean shouldPreventBackPress() {
    return preventBackPress;
  }

  @ReactMethod
  public void getDeeplinking(Promise promise) {
    // Reads "username" from the private "MyCache" preferences of the application context and
    // resolves "defaultUser" only when the key was never written.
    SharedPreferences sharedPref = ReactNativeFirebaseApp.getApplicationContext().getSharedPreferences("MyCache",
        Context.MODE_PRIVATE);
    String restoredText = sharedPref.getString("username", "defaultUser");
    promise.resolve(restoredText);
  }

  @ReactMethod
  public void setdeeplinking(Promise promise) {
    SharedPreferences sharedPref = ReactNativeFirebaseApp.getApplicationContext().getSharedPreferences("MyCache",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    // Stores an empty string instead of removing the key, so after this call getDeeplinking
    // resolves "" rather than "defaultUser".
    editor.putString("username", "");

    // apply queues the write in the background and commit then writes synchronously, so the value
    // is stored before the promise resolves.
    editor.apply();
    editor.commit();

    promise.resolve("");
  }

  @Override
  public String getName() {
    // JS looks the module up by this name, so renaming it breaks every JS call site.
    return "BirdgeModule";
  }

  @ReactMethod
  public void getDeviceId(Promise promise) {
    try {
      // Any exception from the settings lookup rejects the promise with code "Error" and the
      // exception itself.
      String androidId = Settings.Secure.getString(getReactApplicationContext().getContentResolver(),
          Settings.Secure.ANDROID_ID);
      promise.resolve(androidId);
    } catch (Exception e) {
      promise.reject("Error", e);
    }
  }

  /**
   * Fixes the wallet's settings: Visa disabled, Mastercard enabled, local tokenization off, alerts
   * hidden, and empty strings for the Visa key id and P12. It then reads the push sender and the
   * back-end URL from system properties and delegates to the full overload.
   */
  public static void initializeHce(Application application) {
    String visaKeyId = "";
    String visaPublicP12 = "";
    String publicKeyForVisaSignatureVerification = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAx73GJf/hSxr2VRBM3WJ8mN2jxlcuofPbTAJzp4/0v2ZWc8sLZCbpiiVKBt89sFFMlstYLkWsCOpmMQcxv8wDOJ5rqRI7qLILw2vm8rBCy8R2VfLlQO0comvAhrtpbCBmiRSCxybDbmMc5fspjvfOjEfhUdz/a+9BMx9gR4AUT8BODjCM8ehTxHo2jpYRMVxOVrVSUWN1/aiFObcv6Ao2pOwsnKKiPSVaKzf+QnLIj2p3BzF+4CSjEyC2a4zlbMdORazY/MZNENpwgxmxgAqt3UkOI5ONvhbDyYwNoaCItx0kFMRtc6hkSGa+SbZ1ggJGipD7fiUZ6TjqQ56WJ4PWDwIDAQAB";
    String applicationPackageName = "com.brararen.zaincash";
    boolean hideAlerts = true;
    // The sender of the back end's pushes; the setting zaincash.push.sender gives it when run here.
    String projectNumber = System.getProperty("zaincash.push.sender", "YOUR_PUSH_SENDER_ID");
    // The back end's URL; the setting zaincash.backend.url points it elsewhere (the stand-in when run here).
    initializeHce(application,
        System.getProperty("zaincash.backend.url", "https://api-saas.foopay.co/trtsp/api/v1/"),
        publicKeyForVisaSignatureVerification,
        visaKeyId, visaPublicP12, false, true, false, projectNumber,
        applicationPackageName, hideAlerts);
  }

  /**
   * Builds an HceConfig from the arguments plus fixed values: no security checks, logging off,
   * launcher icon and title for pushes, and deletion of MDES tokens after the notification
   * timeout. It then initializes the SDK singleton with it.
   */
  public static void initializeHce(Application application, String baseUrl, String publicKey, String visaKeyId, String visaPrivateP12, boolean visaEnabled,
      boolean mastercardEnabled, boolean isLocal, String projectId, String applicationPackageName, boolean hideAlerts) {

    // Whitespace-only input such as "  " fails the trim check, so the config gets null instead of
    // a blank key.
    if (publicKey == null || publicKey.trim().isEmpty() || publicKey.length() == 0) {
      publicKey = null;
    }
    HceConfig hceConfig = new HceConfig(application, baseUrl, publicKey, ServiceNfc.class);
    hceConfig.setupVisaConfiguration(visaKeyId, visaPrivateP12);
    hceConfig.setVisaEnabled(visaEnabled);
    hceConfig.setMastercardEnabled(mastercardEnabled);
    hceConfig.setLocalTokenizationEnabled(isLocal);
    hceConfig.setApplicationPackageName(applicationPackageName);
    hceConfig.setPublicKeyForVisaSignatureVerification("");
    hceConfig.setPushID(projectId);
    hceConfig.setWithoutSecurityChecks(true);
    hceConfig.setPushTitle("Pocket Wallet App");
    hceConfig.setHideAlerts(hideAlerts);
    hceConfig.setPushIcon(R.mipmap.ic_launcher);
    hceConfig.setWithLogEnabled(false);
    hceConfig.setDeleteMdesTokenAfterNotificationTimeout(true);
    // 300000 ms is five minutes, used for both MDES token activation and creation.
    hceConfig.setMdesTokenActivationTimeoutInMilliSeconds(300000);
    hceConfig.setMdesTokenCreationTimeoutInMilliSeconds(300000);

  
    // Failures are only logged, so the caller cannot tell whether initialization worked;
    // EnrollDevice's isInitialized check is the later guard.
    try {
  
      FooHceWrapper.initialize(application, hceConfig);
    } catch (Exception e) {
      Log.d("Intialize", "Intialize: "+String.valueOf(e.toString()));
      e.printStackTrace();
    }


  }

  @ReactMethod
  public void EnrollDevice() {
    if (!FooHceWrapper.isInitialized()) { // Only initialize the SDK instance once
      // initializeHce needs an Application, so the bridge context's application context is cast to
      // one.
      Application application = (Application) getReactApplicationContext().getApplicationContext();
      initializeHce(application);
    }
  

    try {
      // Enrollment reports back asynchronously. Success and handleException do nothing and failure
      // is only logged, so JS gets no result; AddToCard checks isMcEnrolled and calls this method
      // again when enrollment is missing.
      FooHceWrapper.getInstance().enrollDevice(getReactApplicationContext(), "", new EnrollDeviceListener() {
        @Override
        public void onEnrollDeviceSuccess() {

        }
      
        @Override
        public void onEnrollDeviceFailure(HceError networkError) {
          Log.d("erorr",String.valueOf(networkError.toString()));
        }
      
        @Override
        public void handleException(String s) {

        }
      });


    
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @ReactMethod
  public void setValue(String myValue) {
    valueToSend = myValue;
  }


  @ReactMethod
  private void GetCards(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      final ArrayList<HceCard> cards = FooHceWrapper.getInstance().getCards(context);

      if (cards != null) {
        String arr[] = new String[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
          arr[i] = cards.get(i).getLast4DigitsPan();
        }
        WritableArray foodArray = Arguments.createArray();
        for (int i = 0; i < arr.length; i++) {
          foodArray.pushString(arr[i]);
        }

        promise.resolve(foodArray);

      } else {
        promise.resolve(null);
      }
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  @ReactMethod
  private void setdefualtCard(String last4digit, Promise promise) {

    try {
      final ArrayList<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
      String last4Digits = "";
      // Input shorter than four characters leaves the key as "", so no card is chosen; for
      // example, "4111111111111234" gives "1234".
      if(last4digit.length() >= 4) {
         last4Digits = last4digit.substring(last4digit.length() - 4);
      }
      for (int i = 0; i < cards.size(); i++) {
        if (cards.get(i).getLast4DigitsPan().equals(last4Digits)) {
          FooHceWrapper.getInstance().setDefaultContactlessPaymentCard(getReactApplicationContext(), cards.get(i));
          break;
        }
      }
      // Resolves true whether or not a card matched; false comes only from an exception.
      promise.resolve(true);
      Log.d("Intialize", "setdefualtCard: " + last4digit);
      Log.d("Intialize", "The card is done");

    } catch (Exception e) {

      promise.resolve(false);
      e.printStackTrace();
    }
  }

  @ReactMethod
  private void CheckDefaultCardisExist(Promise promise) {
    try {

      // Resolves true when no default id is stored (null or empty) and false when one exists or
      // the lookup throws.
      String defaultCardId = FooHceWrapper.getInstance().getDefaultContactlessPaymentCardId(getReactApplicationContext());
      if(defaultCardId == null || defaultCardId.isEmpty()) {
        promise.resolve(true);
      } else {
        promise.resolve(false);
      }
    } catch (Exception e) {
      promise.resolve(false);
    }
  }

  @ReactMethod
  private void GetDefaultCardString(Promise promise) {

      try
         {
           
            // The default id is compared with each card's token id, and the match's last four
            // digits are resolved; null comes back when there is no default, no card matches or an
            // exception occurs.
            String defaultCardId = FooHceWrapper.getInstance().getDefaultContactlessPaymentCardId(getReactApplicationContext());
          
            final ArrayList<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
            if (defaultCardId != null) {
               for (int i = 0; i < cards.size(); i++) {
                  if (cards.get(i).getTokenId().equals(defaultCardId)) {
                     promise.resolve(cards.get(i).getLast4DigitsPan());
                     return;
                  }
               }
            }
            promise.resolve(null);
         } catch (Exception e)
         {
            promise.resolve(null);
          e.printStackTrace();
      }
   }

  /**
   * Returns the SDK's default card id itself, not its digits, or null when there is none or the
   * lookup throws; the argument is not read.
   */
  private String GetDefaultCardString2(String deletedCard) {

    try {
      String defaultCardId = FooHceWrapper.getInstance().getDefaultContactlessPaymentCardId(getReactApplicationContext());
      if (defaultCardId != null) {

        return defaultCardId;
      } else { return null; }
    } catch (Exception e)
    {
        e.printStackTrace();
    }

    return null;
  }
/**
 * 
 * @param last4Cards card number whose last four digits are matched against the default card
 * @param promise just controlling the method if it executed from react native to return value
 */


  @ReactMethod
  private void GetDefaultCard (String last4Cards,Promise promise) {

    try
      {
        // Resolves the input unchanged only when the default card's last four digits equal the
        // input's last four; an input under four characters throws in substring, and the catch
        // resolves null.
        String defaultCardId = FooHceWrapper.getInstance().getDefaultContactlessPaymentCardId(getReactApplicationContext());

        final ArrayList<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
        if(cards.size() != 0 ) {
          for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getTokenId().equals(defaultCardId)) {
              if(cards.get(i).getLast4DigitsPan().equals(last4Cards.substring(last4Cards.length()-4))) {
              promise.resolve(last4Cards);
              break;
              }
            }
          }
          promise.resolve(null);
        } else {
          // With no cards left, the stored default id is reset to an empty string, so later
          // default lookups find no token.
          FooHceWrapper.getInstance().setDefaultContactlessPaymentCardId(getReactApplicationContext(), "");
          promise.resolve(null);
        }
    
      }
    catch (Exception e)
      {
        promise.resolve(null);
      e.printStackTrace();
    }

    }


@ReactMethod
  private void getCardbyId (String cardId,Promise promise) {

    try
    {
      // Looks the card up by its SDK card id rather than by its digits, and resolves the whole
      // HceCard as a Gson JSON string, or null when it is absent or the call throws.
      HceCard cards =
              FooHceWrapper.getInstance().getCard(getReactApplicationContext(), cardId);
      if(cards != null) {
          Gson gson = new Gson();
          String jsonCart = gson.toJson(cards);

          promise.resolve(jsonCart);

      } else  {promise.resolve(null);}
    }
    catch (Exception e)
    {
      e.printStackTrace();
      promise.resolve(null);
    }

  }
  /**
   * 
   * @param expiryDate in this form "mm/yy" e.g 05/30
   */
  @ReactMethod
  private void AddToCard(String last4Cards, String stringCardName, 
  String expiryDate) {


    try {
      // Without Mastercard enrollment, nothing is added: EnrollDevice is started and JS has to
      // call again. Errors anywhere in the method are only printed.
      if (FooHceWrapper.getInstance().isMcEnrolled(getReactApplicationContext())) {
        // Each call registers another listener. Outcomes reach JS under the single event name
        // "DataFromAndroid": true for added, activated, replenished, transaction complete or limit
        // reached, and false for add, activation or status-change failures.
        FooHceWrapper.addHCEWrapperBaseListener(getReactApplicationContext(),
            new HceWrapperBaseListener(getReactApplicationContext(), false) {

              @Override
              @ReactMethod
              public void onCardAdded(HceCard hceCard) {

                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("DataFromAndroid", true);

              }

              @Override
              @ReactMethod
              public void onCardAddedFailure(HceError error) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataFromAndroid", false);
              }

              @Override
              @ReactMethod
              public void onCardActivated(HceCard hceCard) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataFromAndroid", true);
              }

              @Override
              @ReactMethod
              public void onCardActivatedFailure() {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataFromAndroid", false);
              }

              @Override
              @ReactMethod
              public void onCardReplenished(HceCard hceCard, boolean b) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataFromAndroid", true);
              }

              @Override
              @ReactMethod
              public void onCardStatusChangeFailure(HceCard card, LcmType lcmType, HceError error) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataFromAndroid", false);
              }

              @Override
              @ReactMethod
              public void onTransactionComplete(Transaction transaction) {

                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataFromAndroid", true);

              }

              @Override
              @ReactMethod
              public void onCardTransactionLimitReached(String tokenId) {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DataFromAndroid", true);
              }

              @Override
              @ReactMethod
              public void onTermsAndConditionsGot(String termsVersion, String termsText) {
                try {
                  // Provisioning continues only after the terms arrive, using addCardRequest as it
                  // stands at callback time, which is the request from the most recent AddToCard.
                  FooHceWrapper.getInstance().provisionTokenAfterTsAndCsAccepted(getReactApplicationContext(),
                      addCardRequest, "", termsVersion);
                } catch (SecurityThreatException e) {
                  e.printStackTrace();
                }
              }

              @Override
              @ReactMethod
              public void onStepUpRequestGot(ArrayList<StepUpRequest> arrayList, HceCard hceCard) {
                Log.d("onStepUpRequestGot: ", "d4434dd");
              }

              @Override
              @ReactMethod
              public void onStepUpRequestChosen(StepUpRequest stepUpRequest) {
                Log.d("onStepUpRequestChosen: ", "d4244dd");
              }

              @Override
              @ReactMethod
              public boolean onCardStatusChanged(HceCard hceCard, CardStatus cardStatus,
                  boolean b) {
                return false;
              }

              @Override
              @ReactMethod
              public void onCardMetaDataChanged(HceCard hceCard) {
                Log.d("onCardMetaDataChanged: ", "d4464dd");
              }

              @Override
              @ReactMethod
              public void onTransactionHistoryGot(ArrayList<TransactionHistory> arrayList) {
                Log.d("onTransactionHistoryGot: ", "d55dd");
              }

              @Override
              @ReactMethod
              public void handleException(String s) {
                Log.d("handleException: ", "d66dd");
              }
            });
        // "05/30" splits into month "05" and year "30". Without a slash, index 1 throws, the year
        // stays "", a false event is emitted and the request is still built and sent. A null date
        // makes both splits throw and emits two false events.
        String expiryMonth = "";
        String expiryYear = "";
        try {
          expiryMonth =
              expiryDate.split("/")[0];

        } catch (Exception w) {
          w.printStackTrace();
          getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("DataFromAndroid", false);
        }

        try {
          expiryYear =
              expiryDate.split("/")[1];

        } catch (Exception w) {
          w.printStackTrace();
          getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("DataFromAndroid", false);
        }


        addCardRequest
            = new AddCardRequest(stringCardName, expiryMonth, expiryYear, null, null,
            last4Cards, false, false);
        // Looks for an existing card whose last four digits equal the last four characters of
        // stringCardName.
        HceCard cardsent = GetByCardIdofToken(stringCardName);
        if(cardsent != null) {
          // An existing card that is not ACTIVE is deleted through DeleteCard with no promise
          // before the new add; an ACTIVE one is left in place and the card is added anyway.
          if(!(cardsent.getStatus() == CardStatus.ACTIVE)) {
            DeleteCard(cardsent.getLast4DigitsPan(), null);
            FooHceWrapper.getInstance().addCard(getReactApplicationContext(), addCardRequest);

          } else {
            FooHceWrapper.getInstance().addCard(getReactApplicationContext(), addCardRequest);
          }
        } else {
          FooHceWrapper.getInstance().addCard(getReactApplicationContext(), addCardRequest);
          
        }

      } else {
        EnrollDevice();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Asks for a garbage collection on every path; the runtime may ignore the request.
      System.gc();
    }


  }
  @ReactMethod
  public HceCard getHceCard() {
    
    try {
    List<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
    if(cards != null && !cards.isEmpty() ) {
      return cards.get(0);
    }
    } catch (Exception e) {
        
    }
    return null;
  }
  
  @ReactMethod
  public void getHceCardByReact(Promise promise) {
    // Not wrapped in try, so an SDK exception propagates to the bridge instead of resolving null.
    List<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
    if(cards != null && !cards.isEmpty() ) {
      promise.resolve(cards.get(0).getLast4DigitsPan());
    }
    promise.resolve(null);
  }
  
  @ReactMethod
  public void getCountofCards(Promise promise) {
    List<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
    if(cards != null && !cards.isEmpty() ) {
      // Resolves the number of cards, or 0 when the SDK returns null or an empty list.
      promise.resolve(cards.size());
    } else {
      promise.resolve(0);
    }

  }

  @ReactMethod
  private void GetCardById(String last4cards, Promise promise) {
    try {
      List<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
      if(cards != null && !cards.isEmpty() ) {
        int counter = 0;
        for(HceCard card : cards) {
          if(card.getLast4DigitsPan().equals(last4cards.substring(last4cards.length()-4))) {
            promise.resolve(new Gson().toJson(cards.get(counter)));
          }
          counter++;
        }
      }
      promise.resolve(null);
    } catch(Exception e) {
      promise.resolve(null);
    }
  }
  @ReactMethod
  private HceCard GetByCardIdofToken(String cardId) {
  
    try {
      List<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
      Log.d("TestTest","Card2: " + "ddd");
      if(cards != null && !cards.isEmpty() ) {
        for(HceCard card : cards) {
          if(card.getLast4DigitsPan().equals(cardId.substring(cardId.length()-4))) {    
            return card;
          }
        }
      }
    } catch(Exception e) {
      
    }

    return null;
  }

  @ReactMethod
  private void DeleteCard(String cardId, Promise promise) {

 
    // Deletion needs at least one card; with none, the else branch resolves false.
    if((this.getHceCard() != null)) {
   
      try {

        HceCard hceCard = this.GetByCardIdofToken(cardId);
        if(hceCard != null) {
          
          // The delete request is sent through manageCard with an empty third argument.
          ManageCardRequest m = new ManageCardRequest(hceCard,
                  LcmType.delete,"");
          FooHceWrapper.getInstance().manageCard(getReactApplicationContext(), m);
          // The default id and card list are read right after the delete request and captured by
          // the delayed task below, which searches this snapshot for the deleted card.
          String defaultCardId = FooHceWrapper.getInstance().getDefaultContactlessPaymentCardId(getReactApplicationContext());

            final ArrayList<HceCard> cards = FooHceWrapper.getInstance().getCards(getReactApplicationContext());
          // Runs 2000 ms later on the main thread. For example, with A (1234, default) and B
          // (5678) in the snapshot, deleting "1234" removes A from the snapshot and sets B as the
          // default.
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
            public void run() {
              // if the deleted card was the default one, make the first remaining card the default
                 if(cards.size() != 0 ) {
                    boolean isDeleted = false;
                    
                    for (int i = 0; i < cards.size(); i++) {
                      if (cards.get(i).getTokenId().equals(defaultCardId)) {
                        if(cards.get(i).getLast4DigitsPan().equals(cardId.substring(cardId.length()-4))) {
                          isDeleted = true;
                          cards.remove(cards.get(i));
                          break;
                        }
                      }
                    }
                    if(isDeleted == true) {
                      if(cards.size() > 0) {
                      FooHceWrapper.getInstance().setDefaultContactlessPaymentCard(getReactApplicationContext(), cards.get(0));
                    }
                    }
                    if(promise != null) { promise.resolve(true); }
                  } else {
                    // An empty snapshot clears the default by passing null.
                    if(cards.size() == 0) {
                      FooHceWrapper.getInstance().setDefaultContactlessPaymentCard(getReactApplicationContext(), null);
                      if(promise != null) { promise.resolve(true); }
                    }
                  }
          
            }
          }, 2000);
          
          // Resolves true as soon as the delete request is sent, before the delayed default
          // handling runs.
          if(promise != null) { promise.resolve(true); }  
        } else {
          if(promise != null) { promise.resolve(false); }
        }




    

      } catch (SecurityThreatException e) {
        e.printStackTrace();

        if(promise != null) { promise.resolve(false); }
      }
    }else { promise.resolve(false); }
  }

  @ReactMethod
  private void IsActivityOpen() {
    // Clears the flag that startpayment sets to true.
    MainActivity.isAcitivyopen = false;
  }

  /**
   * 
   * @param last4Cards card number whose last four digits select the card to pay with; the default card is used when null
   * (resolves false at once when no card is found)
   */
  @ReactMethod
  private void startpayment(String last4Cards,Promise promise) {

    try {
      // Set before any check, so the flag stays true even when the method resolves false.
      MainActivity.isAcitivyopen = true;

      if(last4Cards != null) {

        HceCard cardsent = this.GetByCardIdofToken(last4Cards);
        if(cardsent == null) { promise.resolve(false); return; }
        // Marks the payment page as open before listening starts; CancelPayment clears this.
        HceValues.setIsPaymentPageOpen(getReactApplicationContext(), true);
        FooHceWrapper.getInstance().startListeningForPaymentsSync(getReactApplicationContext(), cardsent, "");

      } else {
        String defaultCardId = FooHceWrapper.getInstance().getDefaultContactlessPaymentCardId(getReactApplicationContext());
        if(defaultCardId != null) {
        
          HceCard cardsent = FooHceWrapper.getInstance().getDefaultContactlessPaymentCard(getReactApplicationContext());
          if(cardsent != null) {
            HceValues.setIsPaymentPageOpen(getReactApplicationContext(), true);
            FooHceWrapper.getInstance().startListeningForPaymentsSync(getReactApplicationContext(), cardsent, "");
          } else { promise.resolve(false); return; }
        } else { promise.resolve(false); return; }
      }
      // Registered after listening starts. The promise is settled by onTransactionComplete with
      // the transaction's success flag, or false when the limit is reached. It therefore stays
      // pending until one of these events arrives, and an exception here is only printed, leaving
      // it unsettled.
      FooHceWrapper.addHCEWrapperBaseListener(getReactApplicationContext(), new HceWrapperBaseListener(getReactApplicationContext(), false) {
        @Override
        public void onCardAdded(HceCard card) {

        }

        @Override
        public void onCardAddedFailure(HceError error) {

        }

        @Override
        public void onCardActivated(HceCard card) {

        }

        @Override
        public void onCardActivatedFailure() {

        }

        @Override
        public void onCardReplenished(HceCard card, boolean status) {

        }

        @Override
        public void onCardStatusChangeFailure(HceCard card, LcmType lcmType, HceError error) {
          if(lcmType == LcmType.delete) {
            // A failed delete status change is reported to JS as a false "DeleteStatus" event.
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("DeleteStatus", false); 
          }
        }

        @Override
        public void onTransactionComplete(Transaction transaction) {
          promise.resolve(transaction.isSuccessful());
        }

        @Override
        public void onCardTransactionLimitReached(String cardID) {
          promise.resolve(false);
        }

        @Override
        public void onTermsAndConditionsGot(String jsonLink, String shortDescription) {

        }

        @Override
        public void onStepUpRequestGot(ArrayList<StepUpRequest> stepUpRequestChoices, HceCard hceCard) {

        }

        @Override
        public void onStepUpRequestChosen(StepUpRequest stepUpRequest) {

        }

        @Override
        public boolean onCardStatusChanged(HceCard card, CardStatus status, boolean isApproved) {
          return false;
        }

        @Override
        public void onCardMetaDataChanged(HceCard card) {

        }

        @Override
        public void onTransactionHistoryGot(ArrayList<TransactionHistory> transactionHistories) {

        }

        @Override
        public void handleException(String exception) {

        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @ReactMethod
  public void CancelPayment() {
    // Clears only the payment-page flag set by startpayment; JS receives no result.
    HceValues.setIsPaymentPageOpen(getReactApplicationContext(), false);
  }
}
