/*
 * Adds property bindings to a FragmentActivity so that views follow model changes. Bindings are
 * kept per getter path, and the activity is registered on each source's notifier. Each binding is
 * applied once when added, then again whenever its own source reports that property. onDestroy
 * clears every binding before the framework destroys the activity.
 */
package com.garnonia.zhifu.wallet.activity.control;

import android.support.v4.app.FragmentActivity;

import com.garnonia.zhifu.wallet.activity.request.PropertyBinding;
import com.garnonia.zhifu.wallet.activity.request.PropertyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BaseFragmentActivity extends FragmentActivity implements
		PropertyListener {
	/**
	 * Several bindings may share a getter path, so each key maps to a list.
	 */
	protected HashMap<String, ArrayList<PropertyBinding>> bindingMap = new HashMap<String, ArrayList<PropertyBinding>>();

	public void addBinding(PropertyBinding binding) {
		// One listener registration per added binding, matched by one removal in removeBinding.
		binding.getSource().getNotifier().addListener(this);
		if (!bindingMap.containsKey(binding.getGetterPath())) {
			bindingMap.put(binding.getGetterPath(), new ArrayList<PropertyBinding>());
		}
		bindingMap.get(binding.getGetterPath()).add(binding);

		final PropertyBinding temp = binding;
		// Posting through runOnUiThread lets addBinding be called from any thread while the apply
		// touches views only on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				temp.apply();
			}
		});
	}

	public void removeBinding(PropertyBinding binding) {
		binding.getSource().getNotifier().removeListener(this);
		bindingMap.get(binding.getGetterPath()).remove(binding);
	}

	public void clearAllBindings() {
		Iterator<String> it = bindingMap.keySet().iterator();
		while (it.hasNext()) {
			// Lists are emptied but their keys stay in the map.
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
				// Bindings on the same path from other sources are skipped, since the comparison
				// is by reference.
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
		// Runs before super.onDestroy so no change callback reaches a destroyed activity.
		clearAllBindings();
		super.onDestroy();
	}
}
