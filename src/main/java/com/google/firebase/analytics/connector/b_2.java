/*
 * Keeps one shared connector per process that passes analytics events and user properties to an
 * AppMeasurement instance, but only after static validators accept them, and lets callers register
 * a handler per origin. The static factory builds the instance lazily with double-checked locking
 * on the class. When app.d() is true, it first subscribes to an event type whose boolean is
 * forwarded to the measurement instance, and it puts the current data collection default into the
 * bundle used to create that instance. The map holds the registered handlers keyed by origin, and
 * a second registration for the same origin is refused.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.zzan;
import com.google.android.gms.measurement.internal.zzbw;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d_2;
import com.google.firebase.analytics.connector.internal.c_2;
import com.google.firebase.analytics.connector.internal.e;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 implements a_2 {

   /**
    * Volatile so that a thread passing the unsynchronized null check sees a fully constructed
    * instance.
    */
   private static volatile a_2 b;

   @VisibleForTesting
   private final AppMeasurement c;

   @VisibleForTesting
   final Map<String, Object> a;

   private b_2(AppMeasurement appMeasurement) {
      Preconditions.checkNotNull(appMeasurement);
      this.c = appMeasurement;
      this.a = new ConcurrentHashMap<>();
   }

   @KeepForSdk
   public static a_2 a(FirebaseApp app, Context context, d_2 subscriber) {
      Preconditions.checkNotNull(app);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(subscriber);
      Preconditions.checkNotNull(context.getApplicationContext());
      if(b == null) {
         synchronized(b_2.class) {
            if(b == null) {
               Bundle bundle = new Bundle(1);
               if(app.d()) {
                  // Forward later changes of the data collection default to the measurement service
                  subscriber.a(com.google.firebase.a_2.class, Runnable::run, event -> {
                     boolean enabled = event.b().a;
                     // Taking the class lock makes a callback from another thread wait until the
                     // constructing thread has assigned b.
                     synchronized(b_2.class) {
                        ((b_2) b).c.zzd(enabled);
                     }
                  });
                  bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
               }

               b = new b_2(zzbw.zza(context, zzan.zzc(bundle)).zzkm());
            }
         }
      }

      return b;
   }

   @Override
   @KeepForSdk
   public void a(String origin, String name, Bundle params) {
      // A null params is replaced so the validators and logEventInternal always receive a Bundle.
      if(params == null) {
         params = new Bundle();
      }

      // All three checks must pass; otherwise the event is dropped with no error.
      if(com.google.firebase.analytics.connector.internal.b_2.a(origin) && com.google.firebase.analytics.connector.internal.b_2.a(name, params) && com.google.firebase.analytics.connector.internal.b_2.a(origin, name, params)) {
         this.c.logEventInternal(origin, name, params);
      }

   }

   @Override
   @KeepForSdk
   public a_2.a_3 a(String origin, a_2.b_3 listener) {
      Preconditions.checkNotNull(listener);
      if(!com.google.firebase.analytics.connector.internal.b_2.a(origin)) {
         return null;
      }
      // The first handler for an origin stays in place, and a later call for it gets null.
      if(this.a(origin)) {
         return null;
      }
      Object handler;
      // Only "fiam" and "crash" get a handler; any other valid origin returns null and stores
      // nothing.
      if("fiam".equals(origin)) {
         handler = new c_2(this.c, listener);
      } else if("crash".equals(origin)) {
         handler = new e(this.c, listener);
      } else {
         handler = null;
      }

      if(handler != null) {
         this.a.put(origin, handler);
         return new a_2.a_3() {};
      }

      return null;
   }

   @Override
   @KeepForSdk
   public void a(String origin, String name, Object value) {
      if(com.google.firebase.analytics.connector.internal.b_2.a(origin) && com.google.firebase.analytics.connector.internal.b_2.a(origin, name)) {
         this.c.setUserPropertyInternal(origin, name, value);
      }

   }

   // True when a handler is already registered for the origin
   private final boolean a(String origin) {
      return !origin.isEmpty() && this.a.containsKey(origin) && this.a.get(origin) != null;
   }
}
