package com.avoscloud.chat.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.android.dblside.R;
import com.avoscloud.chat.util.SimpleNetTask;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * A pull-to-refresh list that loads its data page by page from a DataFactory off the UI thread:
 * a refresh replaces the data from skip 0, a load-more adds the next page after the current data.
 */
public class BaseListView<T> extends XListView implements XListView.IXListViewListener {
	private static final int ONE_PAGE_SIZE = 15;
	private DataFactory<T> dataFactory;
	private BaseListAdapter<T> adapter;
	private ItemListener<T> itemListener;
	private boolean toastIfEmpty = true;
	private SimpleNetTask loadTask;

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static abstract class DataFactory<T> {
		public abstract List<T> getDatasInBackground(int skip, int limit, List<T> currentDatas) throws Exception;

		public void onCompleted(String taskid, Exception e) {
		}
	}

	public interface ItemListener<T> {
		/** position counts the list header. */
		void onItemLongPressed(T item, int position);
	}

	public void init(DataFactory<T> dataFactory, BaseListAdapter<T> adapter) {
		this.dataFactory = dataFactory;
		this.adapter = adapter;
		setAdapter(adapter);
		setXListViewListener(this);
	}

	public void setItemListener(ItemListener<T> listener) {
		itemListener = listener;
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				itemListener.onItemLongPressed(adapter.getDatas().get(position - getHeaderViewsCount()), position);
				return true;
			}
		});
	}

	/** When on, a refresh that finds nothing says so. */
	public void setToastIfEmpty(boolean toastIfEmpty) {
		this.toastIfEmpty = toastIfEmpty;
	}

	/**
	 * Loads the first page (loadMore false) or the next one, behind a spinner when openDialog;
	 * toastError shows a failure to the user.
	 */
	public void loadDatas(final boolean loadMore, boolean openDialog, final boolean toastError) {
		cancelLoad();
		final int skip = loadMore ? adapter.getCount() : 0;
		final List<T> datas = new ArrayList<T>();
		loadTask = new SimpleNetTask(getContext(), openDialog) {
			@Override
			protected void doInBack(String taskId) throws Exception {
				datas.addAll(dataFactory.getDatasInBackground(skip, ONE_PAGE_SIZE, adapter.getDatas()));
			}

			@Override
			protected void onCompleted(String taskid, Exception e) {
				stopRefresh();
				stopLoadMore();
				if (e == null) {
					if (loadMore) {
						if (datas.isEmpty()) {
							Utils.toast(getContext(), R.string.chat_base_list_view_noMore);
						}
						adapter.addAll(datas);
					} else {
						if (datas.isEmpty() && toastIfEmpty) {
							Utils.toast(getContext(), R.string.chat_base_list_view_listEmptyHint);
						}
						adapter.setDatas(datas);
					}
					adapter.notifyDataSetChanged();
				} else if (toastError) {
					Utils.filterException(getContext(), e);
				}
				dataFactory.onCompleted(taskid, e);
			}
		};
		loadTask.execute();
	}

	public void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	public void onPullRefresh() {
		loadDatas(false, false, true);
	}

	@Override
	public void onRefresh() {
		onPullRefresh();
	}

	@Override
	public void onLoadMore() {
		loadDatas(true, false, true);
	}
}
