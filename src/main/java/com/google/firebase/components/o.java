/*
 * Event bus that stores handlers by exact event class, each with its own executor, and holds back
 * published events until a() is first called. Before that call, publish only queues events. a()
 * swaps the queue out under the lock and then delivers its events outside the lock, and publishing
 * delivers directly from then on.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.a.a_2;
import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.d_2;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class o implements c_2, d_2 {

   private final Executor c;
   /**
    * The outer HashMap is guarded by the synchronized methods, while the inner concurrent maps are
    * iterated outside the lock during delivery.
    */
   private final Map<Class<?>, ConcurrentHashMap<b_2<Object>, Executor>> a = new HashMap<>();


   o(Executor executor) {
      this.c = executor;
   }

   // Holds events published before the first flush; null once flushed
   private Queue<a_2<?>> b = new ArrayDeque<>();


   /**
    * One-shot flush: a second call finds the queue null and does nothing.
    */
   final void a() {
      Queue<a_2<?>> pending = null;
      synchronized(this) {
         if(this.b != null) {
            pending = this.b;
            this.b = null;
         }
      }

      if(pending != null) {
         for(a_2<?> event : pending) {
            // The queue is already null here, so these go straight to delivery, and events
            // published meanwhile by other threads may arrive before the remaining queued ones.
            this.a(event);
         }
      }
   }

   public void a(a_2<?> event) {
      Preconditions.checkNotNull(event);
      synchronized(this) {
         if(this.b != null) {
            this.b.add(event);
            return;
         }
      }

      for(Map.Entry<b_2<Object>, Executor> entry : this.b(event)) {
         // Each handler runs on the executor it was registered with.
         entry.getValue().execute(() -> ((b_2) entry.getKey()).a(event));
      }
   }

   @Override
   public <T> void a(Class<T> type, b_2<? super T> handler) {
      this.a(type, this.c, handler);
   }

   @Override
   public synchronized <T> void a(Class<T> type, Executor executor, b_2<? super T> handler) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(handler);
      Preconditions.checkNotNull(executor);
      if(!this.a.containsKey(type)) {
         this.a.put(type, new ConcurrentHashMap<>());
      }

      // Registering the same handler again for a type replaces its executor instead of adding a
      // second entry.
      this.a.get(type).put((b_2<Object>) handler, executor);
   }

   /**
    * Returns the live entry set, not a copy, and an empty set when no handler exists for the exact
    * class returned by event.a().
    */
   private synchronized Set<Map.Entry<b_2<Object>, Executor>> b(a_2<?> event) {
      Map<b_2<Object>, Executor> handlers = this.a.get(event.a());
      Set<Map.Entry<b_2<Object>, Executor>> entries = Collections.emptySet();
      if(handlers != null) {
         entries = handlers.entrySet();
      }

      return entries;
   }
}
