/*
 * Fetches home data (categories and banner entries) from the API service and, once a reply passes
 * all its success checks, builds the banner, the pull-to-refresh layout and the category tab pager
 * from it. The initialized flag makes initViews run its build once per view; onViewCreated and
 * reload clear it so the next good reply rebuilds. Login and logout events arrive on the main
 * thread and call reload. Pull gestures are not handled here: they are broadcast as IndexToLoad
 * events carrying the layout's finish method, and the page fragments run it when their own loads
 * end. A debug text view shows a growing log with request timings.
 */
package com.evvania.app.index0;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.AbsBaseFragment;
import com.evvania.app.entity.Category;
import com.evvania.app.entity.Home;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.Splash;
import com.evvania.app.event.IndexToLoad;
import com.evvania.app.event.UserLoginOK;
import com.evvania.app.event.UserLogoutOK;
import com.evvania.app.view.IndexListAdapter;
import com.evvania.app.view.PagerTabStrip;
import com.youth.banner.Banner;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.youth.banner.Transformer;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the banner and the category tab pager. Home data is requested each time the view is
 * created, and each new view is built once, or again after reload() clears the initialized flag.
 */
public class Index0Fragment extends AbsBaseFragment {

    /**
     * Set in onViewCreated. loadHomeData calls appendDebugLog straight away, and that looks up the
     * debug view here, so a load may start only after this is set.
     */
    public View rootView = null;

    /**
     * Set true only after the banner, refresh layout and pager are all built. A later good reply
     * on the same view then only replaces categories and splashes.
     */
    public boolean initialized = false;

    /**
     * Replaced as a whole by each good reply. initTabPager hands the adapter whatever list is here
     * when it runs.
     */
    public List<Category> categories = new ArrayList<>();

    public IndexListAdapter pagerAdapter = null;

    /**
     * Last tab index reported by onPageSelected.
     */
    public int currentPage;

    /**
     * Null until the first good reply. The banner images and the click handler both walk this list
     * in the same order, so banner position n is always splashes entry n.
     */
    public List<Splash> splashes = null;

    public TextView debugText = null;

    /**
     * Kept across views: onViewCreated resets only debugText, so entries from earlier views stay
     * in the text.
     */
    public StringBuilder debugLog = new StringBuilder();

    /**
     * A single field shared by every request, so if two loads overlap, both timings are measured
     * from the later start.
     */
    public long loadStartTime = 0;


    /**
     * A reply counts as good only if the HTTP status succeeded, the body is non-null and the
     * body's own flag is true. Only then are the data stored and initViews called. Any other reply
     * is only logged. A transport failure is logged and its message shown. For example, a reply
     * after 250 ms logs a time of 250.
     */
    public final void loadHomeData() {
        appendDebugLog("加载首页数据--开始");
        loadStartTime = System.currentTimeMillis();

        TsApplication.getInstance().getApiService().getHome().enqueue(new Callback<JsonData<Home>>() {

            @Override
            public void onResponse(@NonNull Call<JsonData<Home>> call, @NonNull Response<JsonData<Home>> response) {
                long diff = System.currentTimeMillis() - loadStartTime;
                // a, b and c record the three checks the success branch tests, so a bad load shows
                // which one failed. c is empty when there is no body.
                appendDebugLog("加载首页数据--返回: 耗时=" + diff + ", a=" + response.isSuccessful() + ", b=" + (response.body() != null) + ", c=" + (response.body() != null ? response.body().isSuccessful() : ""));

                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    Home home = response.body().getData();
                    categories = home.getCategories();
                    splashes = home.getBanner();

                    // Does nothing when initialized is still true, which is why reload clears the
                    // flag before loading.
                    initViews();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<Home>> call, @NonNull Throwable t) {
                long diff = System.currentTimeMillis() - loadStartTime;
                appendDebugLog("加载首页数据--错误：耗时=" + diff + ", e=" + t.getMessage());

                showMessage(t.getMessage());
            }
        });
    }

    /**
     * If the reload fails, the flag stays false and the old views stay in place. The next good
     * reply still rebuilds.
     */
    public final void reload() {
        initialized = false;
        loadHomeData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, matching the unregister there, not the life of
        // the view.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_index0, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, where reload can touch the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoginOk(UserLoginOK msg) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogoutOk(UserLogoutOK msg) {
        reload();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // A new view has none of the banner, refresh layout and pager, nor the old debug text.
        initialized = false;
        debugText = null;
        loadHomeData();
    }

    /**
     * Each call makes a new adapter from the current categories on the child fragment manager, so
     * the page fragments are nested in this one. The strip follows the pager and records the
     * selected tab.
     */
    public final void initTabPager() {
        ViewPager viewPager = rootView.findViewById(R.id.viewpager);
        PagerTabStrip strip = rootView.findViewById(R.id.tabs);

        pagerAdapter = new IndexListAdapter(getChildFragmentManager(), categories);
        viewPager.setAdapter(pagerAdapter);

        strip.setViewPager(viewPager);
        strip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Banner images are the splashes' image strings in list order. When splashes is null, no
     * images are set, but the banner is still configured and started. The delay is 3000 ms between
     * auto-played pages.
     */
    public final void initBanner(View rootView) {
        Banner banner = rootView.findViewById(R.id.banner);

        if (splashes != null) {
            ArrayList<String> images = new ArrayList<>();
            for (Splash sp : splashes) {
                images.add(sp.getRImage());
            }
            banner.setImages(images);
        }
        banner.setBannerStyle(1);
        banner.setImageLoader(new FrescoImageLoader());
        banner.setBannerAnimation(Transformer.Default);
        banner.isAutoPlay(true);
        banner.setDelayTime(3000);
        banner.setIndicatorGravity(6);

        // Opens the entry's URL in an ACTION_VIEW intent. Nothing happens if the entry is null or
        // its URL is empty. The fade transition is applied only while an activity is attached.
        banner.setOnBannerListener(position -> {
            if (splashes != null) {
                Splash splash = splashes.get(position);
                if (splash != null && !TextUtils.isEmpty(splash.getRUrl())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(splash.getRUrl()));
                    startActivity(intent);
                    if (getActivity() != null) {
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            }
        });


        banner.start();
    }

    /**
     * Each call adds one line and redraws the whole log.
     */
    public final void appendDebugLog(String message) {
        debugLog.append(message).append("\n");
        // Looked up once per view and cached. debugLog keeps growing, so the view always shows
        // every entry since the fragment was created.
        if (debugText == null) {
            debugText = rootView.findViewById(R.id.debug_text);
        }
        debugText.setText(debugLog.toString());
    }

    /**
     * Returns without setting the flag when rootView or the activity is missing, so the next good
     * reply tries again. initBanner runs before the activity check, so a retry configures the
     * banner again.
     */
    public final void initViews() {
        if (initialized) {
            return;
        }

        if (rootView != null) {
            initBanner(rootView);

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            RefreshLayout refreshLayout = rootView.findViewById(R.id.refreshLayout);
            ClassicsHeader header = new ClassicsHeader(activity);
            header.setEnableLastTime(false);
            refreshLayout.setRefreshHeader(header);
            refreshLayout.setRefreshFooter(new ClassicsFooter(activity));
            // Load-more starts only when the user pulls the footer, not when the list reaches its
            // end.
            refreshLayout.setEnableAutoLoadMore(false);

            // the page fragments do the loading and finish the refresh layout through the callback
            refreshLayout.setOnRefreshListener(layout ->
                    EventBus.getDefault().post(new IndexToLoad(IndexToLoad.Refresh, layout::finishRefresh)));
            // Each registered IndexFragment handles these events: Refresh restarts from page 1 and
            // LoadMore loads the next page. Every page fragment runs the callback when its own
            // request ends.
            refreshLayout.setOnLoadMoreListener(layout ->
                    EventBus.getDefault().post(new IndexToLoad(IndexToLoad.LoadMore, layout::finishLoadMore)));


            initTabPager();

            // Set last, so any early return above leaves the build to be retried.
            initialized = true;
        }
    }

    /**
     * Each banner image view is a SimpleDraweeView scaled fit-center. displayImage casts the path
     * to a String, which holds because initBanner supplies only strings, and parses it as a URI.
     */
    public static class FrescoImageLoader extends ImageLoader {

        @Override
        public ImageView createImageView(Context context) {
            SimpleDraweeView view = new SimpleDraweeView(context);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return view;
        }

        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            imageView.setImageURI(Uri.parse((String) path));
        }
    }

}
