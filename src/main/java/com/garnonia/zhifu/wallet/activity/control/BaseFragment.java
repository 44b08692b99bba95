/*
 * Gives a support Fragment the same property-binding bookkeeping, keyed by getter path, with a
 * listener registered on each bound source's notifier. Unlike the activity versions, addBinding
 * only stores the binding. The first apply waits until the source reports a change. Updates are
 * posted through the host activity's UI thread, and all bindings are dropped in onDestroy.
 */
package com.garnonia.zhifu.wallet.activity.control;

import android.support.v4.app.Fragment;

import com.garnonia.zhifu.wallet.activity.request.PropertyBinding;
import com.garnonia.zhifu.wallet.activity.request.PropertyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BaseFragment extends Fragment implements PropertyListener {
	
	/**
	 * Maps a getter path to every binding registered under it.
	 */
	protected HashMap<String, ArrayList<PropertyBinding>> bindingMap = new HashMap<String, ArrayList<PropertyBinding>>();

	public void addBinding(PropertyBinding binding) {
		binding.getSource().getNotifier().addListener(this);
		if (!bindingMap.containsKey(binding.getGetterPath())) {
			bindingMap.put(binding.getGetterPath(), new ArrayList<PropertyBinding>());
		}
		// Nothing is applied here, so the bound view keeps its old value until the source fires.
		bindingMap.get(binding.getGetterPath()).add(binding);
	}

	public void removeBinding(PropertyBinding binding) {
		binding.getSource().getNotifier().removeListener(this);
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
		// An unknown property name finds no list and is ignored.
		ArrayList<PropertyBinding> bindingList = bindingMap.get(propertyName);
		if (bindingList != null) {
			for (int i = 0; i < bindingList.size(); i++) {
				final PropertyBinding binding = bindingList.get(i);
				// Identity check: only bindings whose source is the object that fired are applied.
				if (property == binding.getSource()) {
					// A Fragment has no runOnUiThread of its own, so the host activity's is used.
					getActivity().runOnUiThread(new Runnable() {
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
	public void onDestroy() {
		clearAllBindings();
		super.onDestroy();
	}
}
