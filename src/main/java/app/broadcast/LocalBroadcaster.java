/*
 * Delivers intents within the process. register stores receiver and filter pairs. send matches an
 * intent against them under this object's lock, then posts one main-thread task that calls each
 * matching receiver. unregister removes every pair held for a receiver. The single instance keeps
 * the application context, which it uses to resolve intent types while matching and passes to
 * onReceive.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts: an intent sent here reaches every registered receiver whose filter
 * matches it, on the main thread, never another process.
 */
public class LocalBroadcaster {
   /**
    * Created on the first getInstance call; later calls return it and ignore their context.
    */
   private static LocalBroadcaster instance;
   private final Context appContext;
   private final Handler mainHandler;
   /**
    * Each register call adds a pair, so one receiver can hold several filters.
    */
   private final List<Pair<BroadcastReceiver, IntentFilter>> registrations = new ArrayList<>();

   private LocalBroadcaster(Context context) {
      this.appContext = context;
      this.mainHandler = new Handler(Looper.getMainLooper());
   }

   public static synchronized LocalBroadcaster getInstance(Context context) {
      if(instance == null) {
         // Only the application context is kept, so the first caller's context does not live as
         // long as the instance.
         instance = new LocalBroadcaster(context.getApplicationContext());
      }

      return instance;
   }

   public synchronized void register(BroadcastReceiver receiver, IntentFilter filter) {
      this.registrations.add(new Pair<>(receiver, filter));
   }

   public synchronized void unregister(BroadcastReceiver receiver) {
      // Walks backwards so removing an index does not shift entries still to be checked; receivers
      // are compared by identity.
      for(int i = this.registrations.size() - 1; i >= 0; --i) {
         if(this.registrations.get(i).first == receiver) {
            this.registrations.remove(i);
         }
      }
   }

   /**
    * The matching receivers are picked now and called later, from the main thread's queue.
    */
   public void send(final Intent intent) {
      final List<BroadcastReceiver> targets = new ArrayList<>();
      synchronized(this) {
         for(Pair<BroadcastReceiver, IntentFilter> registration : this.registrations) {
            // match returns a negative code on no match; the contains check calls a receiver once
            // per send even when several of its filters match.
            if(registration.second.match(intent.getAction(), intent.resolveTypeIfNeeded(this.appContext.getContentResolver()), intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcaster") >= 0 && !targets.contains(registration.first)) {
               targets.add(registration.first);
            }
         }
      }

      // targets was fixed under the lock, so a receiver unregistered after send returns is still
      // called.
      this.mainHandler.post(() -> {
         for(BroadcastReceiver receiver : targets) {
            receiver.onReceive(LocalBroadcaster.this.appContext, intent);
         }
      });
   }
}
