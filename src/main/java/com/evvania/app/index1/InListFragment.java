/*
 * Shows one picture list as a two-column grid with pull-to-refresh and load-more, and gets its
 * data through the event bus rather than fetching it itself. loadData posts a ReadyToLoad event
 * carrying listType, the current page and a callback; a subscriber such as Index1Fragment makes
 * the request and calls the callback with the received list. showPictures then switches between
 * the empty placeholder and the grid, advances page and passes the list to the adapter to replace
 * or extend. Item clicks post a PictureShow event with the picture and its row.
 */
package com.evvania.app.index1;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.evvania.app.R;
import com.evvania.app.base.AbsBaseFragment;
import com.evvania.app.entity.Picture;
import com.evvania.app.entity.PictureShow;
import com.evvania.app.entity.PictureShowTag;
import com.evvania.app.event.DataCallback;
import com.evvania.app.event.InListRefresh;
import com.evvania.app.event.PostPictureOK;
import com.evvania.app.event.ReadyToLoad;
import com.evvania.app.event.UserLogoutOK;
import com.evvania.app.view.RingProgress;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import app.picture.ui.PictureListView;
import app.picture.util.ScreenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class InListFragment extends AbsBaseFragment {
	/**
	 * Number of grid columns; the item holders size each image to about half of itemWidth so that
	 * two fit per row.
	 */
	private static final int SPAN_COUNT = 2;

	public RefreshLayout refreshLayout;
	public RecyclerView recyclerView;
	public View emptyView;

	/**
	 * Selects the adapter (1 adds a progress ring, 2 does not) and is sent in ReadyToLoad so the
	 * subscriber knows which list to fetch.
	 */
	public int listType = 1;
	public ArrayList<Picture> pictures = new ArrayList<>();
	public PictureListView adapter = null;
	/**
	 * Next page to request; refresh and reload reset it to 1, and showPictures advances it after
	 * each delivery it shows.
	 */
	public int page = 1;

	/**
	 * The argument keys written here must match the ones onCreate reads back.
	 */
	public static InListFragment newInstance(ArrayList<Picture> arrayList, int type) {
		InListFragment fragment = new InListFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("PICTURES", arrayList);
		args.putInt("LIST-TYPE", type);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here is paired with unregister in onDestroy, so the subscriptions last as
		// long as the fragment object.
		EventBus.getDefault().register(this);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Replaces the default list with the one passed in; this same list object is later
			// handed to the adapter.
			pictures = bundle.getParcelableArrayList("PICTURES");
			listType = bundle.getInt("LIST-TYPE");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInListRefresh(InListRefresh event) {
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostPictureOk(PostPictureOK event) {
		reload();
	}

	@Override public void onResume() {
		super.onResume();
		// Every resume fetches page 1 again, so returning to this screen replaces the whole list.
		reload();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserLogoutOk(UserLogoutOK event) {
		reload();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Context context = view.getContext();

		refreshLayout = view.findViewById(R.id.refreshLayout);
		ClassicsHeader classicsHeader = new ClassicsHeader(context);
		classicsHeader.setEnableLastTime(false);
		refreshLayout.setRefreshHeader(classicsHeader);
		refreshLayout.setRefreshFooter(new ClassicsFooter(context));

		// Pull-to-refresh restarts at page 1 and replaces the list; the header spinner is stopped
		// only when the callback delivers data.
		refreshLayout.setOnRefreshListener(layout -> {
			page = 1;
			loadData(data -> {
				showPictures(data, true);
				layout.finishRefresh();
			});
		});

		// Load-more keeps the current page, so the request asks for the page after the last one
		// shown, and the result is appended.
		refreshLayout.setOnLoadMoreListener(layout -> {
			loadData(data -> {
				showPictures(data, false);
				layout.finishLoadMore();
			});
		});

		emptyView = view.findViewById(R.id.nodata_view);
		recyclerView = view.findViewById(R.id.listview);
		recyclerView.setLayoutManager(new GridLayoutManager(context, SPAN_COUNT));
		switch (listType) {
			case 1:
				adapter = new ListItemAdapter1(getContext(), pictures);
				break;
			case 2:
				adapter = new ListItemAdapter2(getContext(), pictures);
				break;
		}
		// PictureListView is an interface, so the adapter is cast back to the RecyclerView adapter
		// type that both inner classes extend.
		recyclerView.setAdapter((RecyclerView.Adapter) adapter);
	}

	/**
	 * Same as a pull-to-refresh but without a spinner to stop; used on resume, after a picture is
	 * posted and after logout.
	 */
	public final void reload() {
		page = 1;
		loadData(data -> {
			showPictures(data, true);
		});
	}

	/**
	 * With the MAIN thread mode and a post from the main thread, the event is delivered at once,
	 * but the callback runs later, when the network response arrives; page is read at post time.
	 */
	public final void loadData(DataCallback callback) {
		// 请求服务器
		EventBus.getDefault().post(new ReadyToLoad(listType, page, callback));
	}

	public final void showPictures(List<Picture> data, boolean update) {
		// Only an empty first page shows the placeholder; an empty later page takes the else
		// branch and leaves the grid as it was.
		if (page == 1 && (data == null || data.size() == 0)) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			// page is advanced before the update, for example a reload with 20 items sets page to
			// 2, so the next load-more asks for page 2.
			page++;
			// true replaces the adapter's list, false appends to it; notifyDataSetChanged then
			// redraws every row.
			adapter.updateData(data, update);
			adapter.notifyDataSetChanged();
		}
	}

	// 类型1, 缩略图, 进度, 时间
	public static class ListItemAdapter1 extends RecyclerView.Adapter<ListItemAdapter1.ItemHolder1> implements PictureListView {
		/**
		 * Screen width less 30 dp, computed once from the context given to the constructor.
		 */
		public final int itemWidth;
		public List<Picture> pictures;

		public ListItemAdapter1(Context context, List<Picture> dataList) {
			pictures = dataList;
			itemWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(30f);
		}

		@Override
		public int getItemCount() {
			return pictures == null ? 0 : pictures.size();
		}

		@Override
		public void updateData(List<Picture> dataList, boolean update) {
			// The old list is cleared before the reference is swapped; on the first replace that
			// list is also the fragment's pictures field, which is emptied too.
			if (update) {
				if (pictures != null) {
					pictures.clear();
				}
				pictures = dataList;
			} else {
				// Appending needs a list to add to, so a null list is replaced by a new empty one
				// first.
				if (pictures == null) {
					pictures = new ArrayList<>();
				}
				pictures.addAll(dataList);
			}
		}

		@NonNull
		@Override
		public ItemHolder1 onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_item1, parent, false);
			return new ItemHolder1(view);
		}

		@Override
		public void onBindViewHolder(ItemHolder1 holder, int position) {
			Picture picture = pictures.get(position);
			// The tag holds the picture and position of the latest bind, so a recycled holder's
			// click reports the row it shows now, not the one it was created for.
			holder.root.setTag(new PictureShowTag(picture, position));
			holder.picture = picture;
			holder.image.setImageURI(picture.getPPng());
			// The progress value must be a decimal integer string; anything else makes parseInt
			// throw during binding.
			holder.progress.setCurrentProgress(Integer.parseInt(picture.getProgress()));
			holder.timeText.setText(picture.getPuEditTime());
			// A click posts a PictureShow of kind 1 with the tapped picture and its position.
			holder.root.setOnClickListener(v -> {
				PictureShowTag tag = (PictureShowTag) v.getTag();
				PictureShow show = new PictureShow(1, tag.getPicture());
				show.setPosition(tag.getPosition());
				EventBus.getDefault().post(show);
			});
		}

		public class ItemHolder1 extends RecyclerView.ViewHolder {
			public final View root;
			public final SimpleDraweeView image;
			public final RingProgress progress;
			public final TextView timeText;
			public Picture picture;

			public ItemHolder1(View itemView) {
				super(itemView);
				root = itemView;
				image = itemView.findViewById(R.id.image_view);
				progress = itemView.findViewById(R.id.progress);
				timeText = itemView.findViewById(R.id.timetext);
				// Sizes are set once when the holder is created, not on each bind.
				adjustSize(itemView);
			}

			public final void adjustSize(View itemView) {
				// With a 1080-pixel screen where dpToPx(30f) gives 90, itemWidth is 990 and each
				// image is 990 / 2 - 80 = 415 pixels square.
				int imageSize = itemWidth / 2 - 80;
				ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
				layoutParams.width = imageSize;
				layoutParams.height = imageSize;
				image.setLayoutParams(layoutParams);

				layoutParams = itemView.getLayoutParams();
				// The row height follows its content, so it grows with the square image and the
				// text below it.
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				itemView.setLayoutParams(layoutParams);
			}
		}
	}

	// 类型2, 缩略图, 时间
	public static class ListItemAdapter2 extends RecyclerView.Adapter<ListItemAdapter2.ItemHolder2> implements PictureListView {
		public final int itemWidth;
		public List<Picture> pictures;

		public ListItemAdapter2(Context context, List<Picture> dataList) {
			pictures = dataList;
			itemWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(30f);
		}

		@Override
		public int getItemCount() {
			return pictures == null ? 0 : pictures.size();
		}

		@Override
		public void updateData(List<Picture> dataList, boolean update) {
			if (update) {
				if (pictures != null) {
					pictures.clear();
				}
				pictures = dataList;
			} else {
				if (pictures == null) {
					pictures = new ArrayList<>();
				}
				pictures.addAll(dataList);
			}
		}

		@NonNull
		@Override
		public ItemHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_item2, parent, false);
			return new ItemHolder2(view);
		}

		@Override
		public void onBindViewHolder(ItemHolder2 holder, int position) {
			Picture picture = pictures.get(position);
			holder.root.setTag(new PictureShowTag(picture, position));
			holder.picture = picture;
			holder.image.setImageURI(picture.getPPng());
			holder.timeText.setText(picture.getPuEditTime());
			// Same as ListItemAdapter1 except that the posted PictureShow is of kind 2 and no
			// progress is bound.
			holder.root.setOnClickListener(v -> {
				PictureShowTag tag = (PictureShowTag) v.getTag();
				PictureShow show = new PictureShow(2, tag.getPicture());
				show.setPosition(tag.getPosition());
				EventBus.getDefault().post(show);
			});
		}

		public class ItemHolder2 extends RecyclerView.ViewHolder {
			public final View root;
			public final SimpleDraweeView image;
			public final TextView timeText;
			public Picture picture;

			public ItemHolder2(View itemView) {
				super(itemView);
				root = itemView;
				image = itemView.findViewById(R.id.image_view);
				timeText = itemView.findViewById(R.id.timetext);
				adjustSize(itemView);
			}

			public final void adjustSize(View itemView) {
				// Same sizing as ListItemAdapter1: half the item width less 80 pixels, square.
				int imageSize = itemWidth / 2 - 80;
				ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
				layoutParams.width = imageSize;
				layoutParams.height = imageSize;
				image.setLayoutParams(layoutParams);

				layoutParams = itemView.getLayoutParams();
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				itemView.setLayoutParams(layoutParams);
			}
		}
	}
}
