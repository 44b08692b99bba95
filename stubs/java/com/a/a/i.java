package com.a.a;

import android.animation.ObjectAnimator;
import android.view.animation.Interpolator;

/** Stand-in (see a_2): a float property animation, handed on to ObjectAnimator. */
public class i extends a_2 {

	private i(ObjectAnimator animator) {
		super(animator);
	}

	public static i a(Object target, String propertyName, float[] values) {
		return new i(ObjectAnimator.ofFloat(target, propertyName, values));
	}

	public i a(long duration) {
		animator.setDuration(duration);
		return this;
	}

	public void a(Interpolator interpolator) {
		animator.setInterpolator(interpolator);
	}
}
