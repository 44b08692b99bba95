package com.a.a;

import android.animation.AnimatorSet;

/** Stand-in (see a_2): animations run together, handed on to AnimatorSet. */
public class c extends a_2 {

	public c() {
		super(new AnimatorSet());
	}

	public void a(a_2 first, a_2 second) {
		((AnimatorSet) animator).playTogether(first.animator, second.animator);
	}
}
