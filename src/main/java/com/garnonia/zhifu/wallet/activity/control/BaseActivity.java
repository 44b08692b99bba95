/*
 * Keeps property bindings for an Activity and re-applies them on the UI thread when a bound source
 * reports a change. addBinding registers the activity as a listener on the source's notifier,
 * stores the binding and applies it once. onPropertyChanged picks the bindings stored under the
 * changed name whose source is the reporting object. onDestroy removes every binding before the
 * Activity tears down.
 */
package com.garnonia.zhifu.wallet.activity.control;

import android.app.Activity;

import com.garnonia.zhifu.wallet.activity.request.PropertyBinding;
import com.garnonia.zhifu.wallet.activity.request.PropertyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BaseActivity extends Activity implements PropertyListener {
	/**
	 * Bindings grouped by getter path; one path can hold several bindings from the same or
	 * different sources.
	 */
	protected HashMap<String, ArrayList<PropertyBinding>> bindingMap = new HashMap<String, ArrayList<PropertyBinding>>();

	public void addBinding(PropertyBinding binding) {
		binding.getSource().getNotifier().addListener(this);
		if (!bindingMap.containsKey(binding.getGetterPath())) {
			bindingMap.put(binding.getGetterPath(), new ArrayList<PropertyBinding>());
		}
		bindingMap.get(binding.getGetterPath()).add(binding);

		final PropertyBinding temp = binding;
		// The first apply is posted to the UI thread so the view shows the current value right
		// away.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				temp.apply();
			}
		});
	}

	public void removeBinding(PropertyBinding binding) {
		binding.getSource().getNotifier().removeListener(this);
		// The getter path must already be in the map, as addBinding ensures.
		bindingMap.get(binding.getGetterPath()).remove(binding);
	}

	public void clearAllBindings() {
		Iterator<String> it = bindingMap.keySet().iterator();
		while (it.hasNext()) {
			ArrayList<PropertyBinding> bindings = bindingMap.get(it.next());
			// removeBinding shrinks the list, so walk it from the end
			for (int i = bindings.size() - 1; i >= 0; i--) {
				removeBinding(bindings.get(i));
			}
		}
	}

	@Override
	public void onPropertyChanged(Object property, String propertyName) {
		ArrayList<PropertyBinding> bindingList = bindingMap.get(propertyName);
		if (bindingList != null) {
			for (int i = 0; i < bindingList.size(); i++) {
				final PropertyBinding binding = bindingList.get(i);
				// Sources are compared by identity. For example, with two bindings on path
				// "balance" from sources A and B, a change from A applies only A's binding.
				if (property == binding.getSource()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							binding.apply();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing before super.onDestroy stops notifiers from calling back into a destroyed
		// activity.
		clearAllBindings();
		super.onDestroy();
	}
}
