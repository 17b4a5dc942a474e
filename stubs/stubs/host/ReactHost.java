// Stand-in for the React Native host (the JS app and its bridge), which can't run here. It does the
// host's part and no more: takes the modules of the app's React packages and reads one call a line,
// a @ReactMethod name with its arguments as the JS app passes them (e.g. "AddToCard HOLDER 5413330089010434 12/29"),
// invokes it as the bridge would, and prints each promise result and each event emitted.
// "tap AMOUNT CURRENCY" holds the phone to the stand-in payment terminal instead; "wait SECONDS" lets
// the app work on (calls that answer only through events).
package stubs.host;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public class ReactHost {
  // How long a call's promise is waited for; one settled later (startpayment's, after a tap) prints then.
  private static final long WAIT_MS = 5000;

  private final List<NativeModule> modules = new ArrayList<>();
  private final PrintStream out;
  private final Runnable runLooper;
  private final Function<String[], Boolean> tap;

  /**
   * @param runLooper runs the app's main looper once (callbacks of the app arrive there)
   * @param tap       holds the phone to the terminal with "AMOUNT CURRENCY"; true when the card paid
   */
  public ReactHost(List<ReactPackage> packages, ReactApplicationContext context, PrintStream out,
      Runnable runLooper, Function<String[], Boolean> tap) {
    this.out = out;
    this.runLooper = runLooper;
    this.tap = tap;
    context.setEventListener((name, data) -> out.println("event " + name + " " + data));
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
  }

  public void run(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (!line.isEmpty() && !line.startsWith("#")) {
        call(line.split("\\s+"));
      }
    }
  }

  /** Invokes one call; returns what its promise resolved with (null when it has none or none came). */
  public Object call(String... words) {
    out.println("> " + String.join(" ", words));
    if (words[0].equals("wait")) {
      settle(() -> false, Long.parseLong(words[1]) * 1000);
      return null;
    }
    if (words[0].equals("tap")) {
      String[] args = new String[words.length - 1];
      System.arraycopy(words, 1, args, 0, args.length);
      boolean paid = tap.apply(args);
      out.println("tap " + (paid ? "answered with a cryptogram" : "not completed"));
      settle(() -> false, 500);
      return paid;
    }
    for (NativeModule module : modules) {
      // The bridge calls the module's @ReactMethods whatever their access, as React Native's does.
      for (Method method : module.getClass().getDeclaredMethods()) {
        if (method.getName().equals(words[0]) && method.isAnnotationPresent(ReactMethod.class)) {
          method.setAccessible(true);
          return invoke(module, method, words);
        }
      }
    }
    out.println("no @ReactMethod " + words[0]);
    return null;
  }

  private Object invoke(NativeModule module, Method method, String[] words) {
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    final Object[] result = new Object[1];
    final boolean[] settled = new boolean[1];
    int word = 1;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        args[i] = new Promise() {
          @Override
          public void resolve(Object value) {
            // A promise settles once; a later resolve is ignored, as in React Native.
            if (!settled[0]) {
              result[0] = value;
            }
            settled[0] = true;
            out.println("resolved " + value);
          }

          @Override
          public void reject(String code, Throwable throwable) {
            settled[0] = true;
            out.println("rejected " + code + " " + throwable);
          }

          @Override
          public void reject(Throwable throwable) {
            reject("Error", throwable);
          }
        };
      } else {
        String value = word < words.length ? words[word++] : null;
        args[i] = types[i] == boolean.class ? Boolean.parseBoolean(value) : value;
      }
    }
    try {
      method.invoke(module, args);
    } catch (ReflectiveOperationException e) {
      out.println("failed " + (e.getCause() != null ? e.getCause() : e));
      return null;
    }
    boolean hasPromise = false;
    for (Class<?> type : types) {
      hasPromise |= type == Promise.class;
    }
    settle(hasPromise ? () -> settled[0] : () -> false, hasPromise ? WAIT_MS : 1000);
    if (hasPromise && !settled[0]) {
      out.println("pending");
    }
    return result[0];
  }

  // Lets the app's callbacks run until done() holds or the time is up.
  private void settle(BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
      runLooper.run();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
