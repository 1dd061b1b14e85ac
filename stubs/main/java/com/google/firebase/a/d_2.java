package com.google.firebase.a;

import java.util.concurrent.Executor;

// Stand-in for firebase-components' Subscriber: handlers for the events of a type, on a default or a given executor
public interface d_2 {

	<T> void a(Class<T> type, b_2<? super T> handler);

	<T> void a(Class<T> type, Executor executor, b_2<? super T> handler);
}
