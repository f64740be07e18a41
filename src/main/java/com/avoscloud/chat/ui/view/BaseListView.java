package com.avoscloud.chat.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.android.dblside.R;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.Utils;

import java.util.List;

import me.maxwin.view.XListView;

/**
 * Pull-to-refresh list that loads its rows page by page from a DataFactory off the UI thread.
 * A refresh replaces the rows from skip 0; loading more appends the next page after the current
 * rows.
 */
public class BaseListView<T> extends XListView implements XListView.IXListViewListener {
	public static final int ONE_PAGE_SIZE = 15;
	private DataFactory<T> dataFactory;
	private BaseListAdapter<T> adapter;
	private ItemListener<T> itemListener;
	private boolean toastIfEmpty = true;
	private NetAsyncTask loadTask;

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static abstract class DataFactory<T> {
		public abstract List<T> getDatasInBackground(int skip, int limit, List<T> currentDatas) throws Exception;

		public void onCompleted(String taskid, Exception e) {
		}
	}

	public interface ItemListener<T> {
		/**
		 * position is the list's own position, counting the header row.
		 */
		void onItemLongPressed(T item, int position);
	}

	public void init(DataFactory<T> dataFactory, BaseListAdapter<T> adapter) {
		this.dataFactory = dataFactory;
		this.adapter = adapter;
		setAdapter(adapter);
		setXListViewListener(this);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - getHeaderViewsCount();
				if (itemListener == null || index < 0 || index >= BaseListView.this.adapter.getCount()) {
					return false;
				}
				itemListener.onItemLongPressed((T) BaseListView.this.adapter.getItem(index), position);
				return true;
			}
		});
	}

	public void setItemListener(ItemListener<T> itemListener) {
		this.itemListener = itemListener;
	}

	public void setToastIfEmpty(boolean toastIfEmpty) {
		this.toastIfEmpty = toastIfEmpty;
	}

	/**
	 * loadMore appends the page after the current rows instead of replacing them; openDialog shows
	 * a spinner while loading; toastError shows a failure's message.
	 */
	public void loadDatas(final boolean loadMore, boolean openDialog, final boolean toastError) {
		cancelLoad();
		final int skip = loadMore ? adapter.getCount() : 0;
		loadTask = new NetAsyncTask(getContext(), openDialog) {
			private List<T> datas;

			@Override
			protected void doInBack(String taskid) throws Exception {
				datas = dataFactory.getDatasInBackground(skip, ONE_PAGE_SIZE, adapter.getDatas());
			}

			@Override
			protected void onPost(String taskid, Exception e) {
				stopRefresh();
				stopLoadMore();
				if (e != null) {
					if (toastError) {
						Utils.toast(ctx, ErrCodeUtils.getMessage(e));
					}
				} else if (loadMore) {
					if (datas == null || datas.isEmpty()) {
						Utils.toast(ctx, R.string.chat_base_list_view_noMore);
					} else {
						adapter.addAll(datas);
					}
				} else {
					adapter.setDatas(datas);
					if (toastIfEmpty && adapter.getCount() == 0) {
						Utils.toast(ctx, R.string.chat_base_list_view_listEmptyHint);
					}
				}
				adapter.notifyDataSetChanged();
				dataFactory.onCompleted(taskid, e);
			}
		};
		loadTask.execute();
	}

	public void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onRefresh() {
		loadDatas(false, false, true);
	}

	/**
	 * Reloads from the first page, as a pull down does.
	 */
	public void onPullRefresh() {
		onRefresh();
	}

	@Override
	public void onLoadMore() {
		loadDatas(true, false, true);
	}
}
