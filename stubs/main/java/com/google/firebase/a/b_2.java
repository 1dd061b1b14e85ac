package com.google.firebase.a;

// Stand-in for firebase-components' EventHandler
public interface b_2<T> {

	void a(a_2<T> event);
}
