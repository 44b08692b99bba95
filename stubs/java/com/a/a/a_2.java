package com.a.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Stand-in for the obfuscated animator library the red-bag screens call (com.a.a): an animation
 * handed on to android.animation. a(a_3) adds a listener, a() starts it.
 */
public abstract class a_2 {

	/** Listener: a = started, b = ended, c = cancelled. */
	public interface a_3 {
		void a(a_2 animation);

		void b(a_2 animation);

		void c(a_2 animation);
	}

	final Animator animator;

	a_2(Animator animator) {
		this.animator = animator;
	}

	public void a(final a_3 listener) {
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				listener.a(a_2.this);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.b(a_2.this);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				listener.c(a_2.this);
			}
		});
	}

	public void a() {
		animator.start();
	}
}
