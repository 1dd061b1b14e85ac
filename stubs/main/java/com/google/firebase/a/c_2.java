package com.google.firebase.a;

// Stand-in for firebase-components' Publisher
public interface c_2 {

	void a(a_2<?> event);
}
