/*
 * A generic list adapter whose rows come from a pluggable view provider and offer a delete
 * control. getView passes the element, the parent and this adapter as click listener to the
 * provider. A click reads the element back from the clicked view's tag and hands it to every
 * registered delete listener. The adapter itself removes nothing from its list.
 */
package com.britevio.f2fpoker.uiclasses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public class RemovableElementListAdapter<T> extends BaseAdapter implements View.OnClickListener {
	private List<T> content;
	private IElementViewProvider<T> viewProvider;
	/**
	 * Listeners are called in registration order. Adding the same listener twice is ignored.
	 */
	private List<IDeleteRequestListener<T>> deleteRequestListeners = new LinkedList<IDeleteRequestListener<T>>();

	public RemovableElementListAdapter(Context context, List<T> source, IElementViewProvider<T> viewProvider) {
		// Keeps the caller's list rather than a copy, so changes to it appear after
		// notifyDataSetChanged. The context is not stored.
		this.content = source;
		this.viewProvider = viewProvider;
	}

	public void addDeleteRequestListener(IDeleteRequestListener<T> listener) {
		if (!deleteRequestListeners.contains(listener)) deleteRequestListeners.add(listener);
	}

	public void removeDeleteRequestListener(IDeleteRequestListener<T> listener) {
		if (deleteRequestListeners.contains(listener)) deleteRequestListeners.remove(listener);
	}

	@Override
	public int getCount() {
		return this.content.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.content.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return this.content.get(pos).hashCode();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// convertView is ignored, so the provider builds a fresh row on every call.
		return viewProvider.provideView(content.get(pos), parent, this);
	}

	@Override
	public void onClick(View v) {
		for (IDeleteRequestListener<T> listener : deleteRequestListeners) {
			// Depends on the provider having tagged the clicked view with its element. The cast is
			// unchecked, so a tag of the wrong type fails only where a listener uses it as T.
			listener.deleteRequested((T) v.getTag());
        }
	}

	public interface IElementViewProvider<T> {
		public View provideView(T element, ViewGroup parent, View.OnClickListener deleteListener);
	}

    public interface IDeleteRequestListener<T> {
        public void deleteRequested(T element);
    }
}
