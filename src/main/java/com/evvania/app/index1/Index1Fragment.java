/*
 * Hosts a two-tab pager for the in-progress and finished picture lists and serves their data
 * requests. Each list posts a ReadyToLoad event; onReadyToLoad sends type 1 to the in-progress
 * request and type 2 to the finished request, and a successful response both refreshes the tab
 * titles with the totals it carries and hands the page of pictures to the caller's callback. A
 * failed request only shows a toast. A login tip is shown when no user is logged in and is hidden
 * or shown again by login and logout events.
 */
package com.evvania.app.index1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.evvania.app.LoginActivity;
import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.AbsBaseFragment;
import com.evvania.app.entity.Category;
import com.evvania.app.entity.Channel;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.MyPicture;
import com.evvania.app.entity.Total;
import com.evvania.app.event.DataCallback;
import com.evvania.app.event.ReadyToLoad;
import com.evvania.app.event.UserLoginOK;
import com.evvania.app.event.UserLogoutOK;
import com.evvania.app.view.FragmentAdapter;
import com.evvania.app.view.PagerTabStrip;

import app.picture.UserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Index1Fragment extends AbsBaseFragment implements View.OnClickListener {
	/**
	 * Index 0 is the in-progress tab and index 1 the finished tab; updateTabTitles relies on that
	 * order.
	 */
	public ArrayList<Channel> channels = new ArrayList<>(2);

	public FragmentAdapter pagerAdapter;
	public PagerTabStrip tabStrip = null;
	public View loginTip;

	/**
	 * Position of the tab last selected by the user; nothing in this class reads it.
	 */
	public int selectedTab;

	@Override
	public void onClick(View v) {
		// Only the login tip is handled; starting the login screen needs the fragment to be
		// attached to an activity.
		switch (v.getId()) {
			case R.id.login_tip:
				if (getActivity() != null) {
					openActivity(LoginActivity.class);
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_index1, container, false);
	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy stops event delivery before the base class tears
		// the fragment down.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReadyToLoad(ReadyToLoad event) {
		// Page and callback are passed through unchanged; any type other than 1 or 2 is ignored
		// and its callback never runs.
		switch (event.getType()) {
			case 1:
				loadDoing(event.getPage(), event.getCallback());
				break;
			case 2:
				loadFinished(event.getPage(), event.getCallback());
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserLoginOk(UserLoginOK event) {
		loginTip.setVisibility(View.GONE);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserLogoutOk(UserLogoutOK event) {
		loginTip.setVisibility(View.VISIBLE);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews(view);
	}

	/**
	 * Only the totals are used here; the list itself goes to the caller's callback.
	 */
	public final void applyPicture(MyPicture data) {
		if (data != null) {
			updateTabTitles(data.getTotal());
		}
	}

	public final void initViews(View rootView) {
		ViewPager viewPager = rootView.findViewById(R.id.viewpager);
		tabStrip = rootView.findViewById(R.id.tabs);

		// Counts read 0 until the first response arrives. A recreated view starts the two channels
		// again.
		channels.clear();
		channels.add(new Channel(new Category("进行中(0)")));
		channels.add(new Channel(new Category("已完成(0)")));
		// The list types 1 and 2 are given in the same order as the channels.
		pagerAdapter = new FragmentAdapter(getChildFragmentManager(), channels, new int[]{1, 2});
		viewPager.setAdapter(pagerAdapter);

		tabStrip.setViewPager(viewPager);
		// Records the selected tab; the empty check's result is not used.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectedTab = position;
				if (position == 0) {
					isChannelEmpty(0);
				} else {
					isChannelEmpty(1);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		loginTip = rootView.findViewById(R.id.login_tip);
		// The tip is always clickable and shown only when no user is logged in at this point. Login
		// and logout events toggle its visibility later.
		loginTip.setOnClickListener(this);
		if (!UserManager.isLoggedIn()) {
			loginTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the channel has no picture list or an empty one; position must be 0 or 1.
	 */
	public final boolean isChannelEmpty(int position) {
		return channels.get(position).getPictures() == null || channels.get(position).getPictures().size() == 0;
	}

	public final void loadDoing(int page, DataCallback dataCallback) {
		TsApplication.getInstance().getApiService().getDoing(page).enqueue(new Callback<JsonData<MyPicture>>() {
			@Override
			public void onResponse(@NonNull Call<JsonData<MyPicture>> call,
								   @NonNull Response<JsonData<MyPicture>> response) {
				// Four checks must pass: HTTP success, a body, success reported in the body, and
				// data in it; otherwise nothing happens and the callback does not run.
				if (response.isSuccessful() && response.body() != null && response.body().isSuccessful() && response.body().getData() != null) {
					MyPicture data = response.body().getData();
					applyPicture(data);
					if (dataCallback != null) {
						dataCallback.onDataReady(data.getList());
					}
				}
			}

			@Override
			public void onFailure(@NonNull Call<JsonData<MyPicture>> call, @NonNull Throwable t) {
				// On failure only a toast is shown; the caller's callback is not invoked.
				showToast("数据加载失败");
			}
		});
	}

	public final void loadFinished(int page, DataCallback dataCallback) {
		// Same flow as loadDoing, but it calls the finished-list request; the tab counts are
		// refreshed from either response.
		TsApplication.getInstance().getApiService().getFinish(page).enqueue(new Callback<JsonData<MyPicture>>() {
			@Override
			public void onResponse(@NonNull Call<JsonData<MyPicture>> call,
								   @NonNull Response<JsonData<MyPicture>> response) {
				if (response.isSuccessful() && response.body() != null && response.body().isSuccessful() && response.body().getData() != null) {
					MyPicture data = response.body().getData();
					applyPicture(data);
					if (dataCallback != null) {
						dataCallback.onDataReady(data.getList());
					}
				}
			}

			@Override
			public void onFailure(@NonNull Call<JsonData<MyPicture>> call, @NonNull Throwable t) {
				showToast("数据加载失败");
			}
		});
	}

	public final void updateTabTitles(Total total) {
		if (total != null) {
			// Locale.US keeps the digits ASCII; a total of 3 gives the in-progress title with (3).
			channels.get(0).getCategory().setCName(String.format(Locale.US, "进行中(%d)", total.getDoing()));
			channels.get(1).getCategory().setCName(String.format(Locale.US, "已完成(%d)", total.getFinish()));
			// The titles are changed in place on the shared categories, so the strip must rebuild
			// its tabs to show them.
			tabStrip.populateTabs();
		}
	}
}
