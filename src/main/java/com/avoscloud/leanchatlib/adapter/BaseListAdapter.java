package com.avoscloud.leanchatlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over datas; subclasses supply getView. Callers call notifyDataSetChanged after
 * changing the data.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected Context ctx;
	protected LayoutInflater inflater;
	protected List<T> datas = new ArrayList<T>();

	public BaseListAdapter(Context ctx) {
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
	}

	public BaseListAdapter(Context ctx, List<T> datas) {
		this(ctx);
		setDatas(datas);
	}

	/**
	 * Keeps the given list itself (no copy), so a list taken from getDatas can be set back later.
	 */
	public void setDatas(List<T> datas) {
		this.datas = datas == null ? new ArrayList<T>() : datas;
	}

	public List<T> getDatas() {
		return datas;
	}

	public void addAll(List<T> subDatas) {
		datas.addAll(subDatas);
	}

	public void add(T object) {
		datas.add(object);
	}

	public void remove(int position) {
		datas.remove(position);
	}

	public void clear() {
		datas.clear();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
