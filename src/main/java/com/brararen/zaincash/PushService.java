package com.brararen.zaincash;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mobi.ixtevan.foohcewrapper.sdk.FooHceWrapper;

/**
 * The app's push service: hands each push to the HCE SDK, and a new push token to its refresh.
 */
public class PushService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    FooHceWrapper.getInstance().handlePushNotification(getApplicationContext(), remoteMessage);
  }

  @Override
  public void onNewToken(String token) {
    FooHceWrapper.getInstance().handleFirebaseTokenRefresh(getApplicationContext());
  }
}
