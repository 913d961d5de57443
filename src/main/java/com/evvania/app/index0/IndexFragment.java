/*
 * One page of the category pager: a two-column grid of pictures for one category id, loaded from
 * the API a page at a time. Loads start when the view is created, on login or logout, and on
 * IndexToLoad events sent by the host's refresh layout. loadPictures applies only the reply to its
 * latest call; that reply advances page and appends the results. Upload, delete and reset events
 * find a picture by id, update it in place, and send the adapter a four-string payload (id, image
 * URL, progress, status) for a partial rebind. The fragment and the adapter share one pictures
 * list, so clearing it from either side empties both.
 */
package com.evvania.app.index0;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.AbsBaseFragment;
import com.evvania.app.entity.Delete;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.Picture;
import com.evvania.app.entity.PictureList;
import com.evvania.app.entity.PictureShow;
import com.evvania.app.entity.PictureShowTag;
import com.evvania.app.event.IndexCallback;
import com.evvania.app.event.IndexToLoad;
import com.evvania.app.event.PictureDeleteOK;
import com.evvania.app.event.PictureRestOK;
import com.evvania.app.event.PostPictureOK;
import com.evvania.app.event.UserLoginOK;
import com.evvania.app.event.UserLogoutOK;
import com.evvania.app.view.RingProgress;

import app.picture.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IndexFragment extends AbsBaseFragment {

    /**
     * Read from the arguments and sent with every list request.
     */
    public String categoryId;

    public RecyclerView recyclerView;

    /**
     * The same instance goes to each adapter made in onViewCreated. It is cleared but never
     * replaced, so a recreated view's adapter shares it too.
     */
    public ArrayList<Picture> pictures = new ArrayList<>();

    public ListItemAdapter adapter = null;

    /**
     * Stays -1 only when there are no arguments. With a bundle that lacks the key, getInt gives 0.
     */
    public int position = -1;

    /**
     * Next page to request, starting at 1. It advances only after a non-empty reply, so after
     * pages 1 and 2 have loaded it is 3.
     */
    public int page = 1;

    /**
     * The latest page request; only its reply is applied.
     */
    public Call<JsonData<PictureList>> pageCall;

    /**
     * The values go into the arguments, which the fragment manager restores when it recreates the
     * fragment, and onCreate reads them back.
     */
    public static IndexFragment newInstance(String categoryId, int position) {
        IndexFragment fragment = new IndexFragment();
        Bundle args = new Bundle();
        args.putString("CATEGORY-ID", categoryId);
        args.putInt("POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so events can arrive while there is no view
        // and adapter is still null.
        EventBus.getDefault().register(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            categoryId = bundle.getString("CATEGORY-ID");
            position = bundle.getInt("POSITION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list0, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears only the contents, so the next view's adapter shares this list. onViewCreated
        // resets the page counter.
        if (pictures != null) {
            pictures.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIndexToLoad(IndexToLoad msg) {
        // Refresh restarts from page 1 with an empty list, and LoadMore requests the current page
        // value. Other types are ignored and their callback is never run.
        switch (msg.getType()) {
            case IndexToLoad.Refresh:
                page = 1;
                // clearPictures empties the shared list itself, so pictures is already empty when
                // the request goes out.
                adapter.clearPictures();
                adapter.notifyDataSetChanged();
                loadPictures(msg.getCallback());
                break;
            case IndexToLoad.LoadMore:
                loadPictures(msg.getCallback());
                break;
        }
    }

    /**
     * Used for the first load and for login and logout. It passes no callback because no refresh
     * indicator is waiting. The null check covers events that come before any view exists.
     */
    public final void resetAndReload() {
        page = 1;
        pictures.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadPictures(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoginOk(UserLoginOK msg) {
        resetAndReload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogoutOk(UserLogoutOK msg) {
        resetAndReload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostPictureOk(PostPictureOK ok) {
        // Ids not found in this category's list are ignored, so each page fragment updates only
        // its own copy of the picture.
        String id = ok.getPId();
        int index = findPictureIndex(id, null);

        if (index >= 0) {
            // The query asks the storage service for a 600 by 600 fill-resized image, so grid
            // cells load a small square version.
            String pPng = ok.getAliOssUrl() + "?x-oss-process=image/resize,m_fill,h_600,w_600";

            Picture picture = pictures.get(index);
            picture.setPuId(ok.getPuId());
            picture.setPPng(pPng);
            picture.setProgress(ok.getProgress());
            picture.setPuStatus(ok.getStatus());

            // The slot order (id, image URL, progress, status) is the order in which the
            // three-argument onBindViewHolder reads them by index.
            List<String> list = new ArrayList<>(4);
            list.add(ok.getPuId());
            list.add(pPng);
            list.add(ok.getProgress());
            list.add(String.valueOf(ok.getStatus()));

            updatePictureItem(index, list);
        }
    }

    /**
     * Returns the index of the first picture whose id equals id, and runs the callback on it
     * first. Returns -1 for a null or empty list or when nothing matches. For example, a list with
     * ids x, y, z searched for y gives 1.
     */
    public final int findPictureIndex(String id, PictureCallback callback) {
        if (pictures == null || pictures.size() <= 0) {
            return -1;
        }

        int index = 0;
        for (Picture item : pictures) {
            if (item.getPId().equals(id)) {
                if (callback != null) {
                    callback.accept(item);
                }
                return index;
            } else {
                index++;
            }
        }

        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPictureDeleteOK(PictureDeleteOK ok) {
        String id = ok.getDelete().getPId();
        int index = findPictureIndex(id, null);

        if (index >= 0) {
            Picture picture = pictures.get(index);

            // Puts the picture back to its initial image, progress "0" and status 0. The partial
            // bind then hides the ring, because the status is not 1 and the progress is "0".
            Delete delete = ok.getDelete();
            picture.setPuId(delete.getPuId());
            picture.setPPng(delete.getPPngInit());
            picture.setProgress("0");
            picture.setPuStatus(0);

            // Same slot order as the upload payload.
            List<String> list = new ArrayList<>(3);
            list.add(delete.getPuId());
            list.add(delete.getPPngInit());
            list.add("0");
            list.add("0");

            updatePictureItem(index, list);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPictureRestOK(PictureRestOK ok) {
        String id = ok.getPId();
        int index = findPictureIndex(id, null);

        if (index >= 0) {
            Picture picture = pictures.get(index);

            // Same reset as for a delete, but the id and initial image come straight from the
            // event.
            picture.setPuId(ok.getPuId());
            picture.setPPng(ok.getPPngInit());
            picture.setProgress("0");
            picture.setPuStatus(0);

            List<String> list = new ArrayList<>(4);
            list.add(ok.getPuId());
            list.add(ok.getPPngInit());
            list.add("0");
            list.add("0");

            updatePictureItem(index, list);
        }
    }

    /**
     * With a payload, RecyclerView passes it to the three-argument onBindViewHolder of a bound
     * holder instead of running a full rebind.
     */
    public void updatePictureItem(int index, Object payload) {
        adapter.notifyItemChanged(index, payload);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();

        // The layout's root view is the RecyclerView itself.
        recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));

        adapter = new ListItemAdapter(context, pictures);
        recyclerView.setAdapter(adapter);

        page = 1;
        resetAndReload();
    }

    /**
     * The callback runs first on every outcome, so the refresh or load-more indicator always
     * stops, even on an error body, an empty list or a reply that a later request overtook. An
     * empty or null list leaves page unchanged, so the next load-more asks for the same page. A
     * failed body is silent; only a transport failure shows a message.
     */
    public final void loadPictures(IndexCallback callback) {
        // Each call replaces pageCall, which makes any call still in flight stale. For example, a
        // Refresh for page 1 sent while a load-more for page 3 is pending: the page 3 reply is
        // skipped even if it arrives last, but its callback still runs.
        pageCall = TsApplication.getInstance().getApiService().getPictureList(categoryId, page);
        pageCall.enqueue(new Callback<JsonData<PictureList>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<PictureList>> call, @NonNull Response<JsonData<PictureList>> response) {
                if (callback != null) {
                    callback.onComplete();
                }
                // A reply overtaken by a later request would append its page a second time.
                if (call != pageCall) {
                    return;
                }

                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccessful() && response.body().getData() != null) {
                        ArrayList<Picture> list = response.body().getData().getList();
                        if (list == null || list.isEmpty()) {
                            return;
                        }

                        // Counted only here, after a non-empty page, so pages are requested in
                        // order without gaps.
                        page = page + 1;
                        pictures.addAll(list);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<PictureList>> call, @NonNull Throwable t) {
                if (callback != null) {
                    callback.onComplete();
                }

                showMessage("数据加载失败");
            }
        });
    }

    /**
     * Lets findPictureIndex hand the matched picture to its caller.
     */
    public interface PictureCallback {
        void accept(Picture item);
    }

    public static class ListItemAdapter extends RecyclerView.Adapter<ListItemAdapter.PictureViewHolder> {

        /**
         * Screen width minus 30 dp, computed once per adapter. Every holder sizes its image from
         * it.
         */
        public final int itemWidth;

        public List<Picture> pictures;

        public ListItemAdapter(Context context, List<Picture> pictures) {
            this.pictures = pictures;
            this.itemWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(30.0F);
        }

        @Override
        public int getItemCount() {
            return pictures == null ? 0 : pictures.size();
        }

        /**
         * Empties the list shared with the fragment, so both sides see it empty.
         */
        public void clearPictures() {
            if (pictures != null && pictures.size() > 0) {
                pictures.clear();
            }
        }

        @NonNull
        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_item0, parent, false);
            return new PictureViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PictureViewHolder holder, int position) {
            Picture item = pictures.get(position);

            // The tag records the item and its position at bind time. The click handler reads them
            // from the view, so the listener captures nothing from this bind.
            holder.itemView.setTag(new PictureShowTag(item, position));

            holder.image.setImageURI(item.getPPng());
            holder.itemView.setOnClickListener(view -> {
                PictureShowTag tag = (PictureShowTag) view.getTag();

                PictureShow showMsg = new PictureShow(0, tag.getPicture());
                showMsg.setPosition(tag.getPosition());

                // Posted on the event bus with the picture and its bound position.
                EventBus.getDefault().post(showMsg);
            });

            // A full bind shows the ring only for status 1 and then parses progress as an integer.
            // Any other status hides it.
            boolean inProgress = item.getPuStatus() == 1;
            holder.progressRing.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            if (inProgress) {
                holder.progressRing.setCurrentProgress(Integer.parseInt(item.getProgress()));
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull PictureViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list means a full bind. Otherwise only the first payload is used,
            // and one that is not a List changes nothing.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                Picture item = pictures.get(position);
                Object object = payloads.get(0);
                if (object instanceof List) {
                    List<String> list = (List<String>) object;
                    item.setPuId(String.valueOf(list.get(0)));

                    String pPng = String.valueOf(list.get(1));
                    item.setPPng(pPng);

                    String progress = String.valueOf(list.get(2));
                    // Progress is stored only if it is non-empty and not negative. A payload of
                    // "-1" keeps the old value.
                    if (!TextUtils.isEmpty(progress)) {
                        int progressInt = Integer.parseInt(progress);
                        if (progressInt >= 0) {
                            item.setProgress(progress);
                        }
                    }

                    String status = String.valueOf(list.get(3));
                    int statusValue = Integer.parseInt(status);
                    item.setPuStatus(statusValue);

                    holder.image.setImageURI(pPng);

                    boolean inProgress = item.getPuStatus() == 1;
                    // Unlike the full bind, the ring also stays visible when progress is not "0",
                    // even if the status is not 1. For example, status 2 with progress "100" keeps
                    // the ring visible without setting its value.
                    holder.progressRing.setVisibility(inProgress || !"0".equals(item.getProgress()) ? View.VISIBLE : View.GONE);
                    if (inProgress) {
                        holder.progressRing.setCurrentProgress(Integer.parseInt(item.getProgress()));
                    }
                }
            }
        }

        public class PictureViewHolder extends RecyclerView.ViewHolder {

            public final RingProgress progressRing;

            public final SimpleDraweeView image;

            public PictureViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image_view);
                progressRing = itemView.findViewById(R.id.progress);

                adjustLayout(itemView);
            }

            public final void adjustLayout(View itemView) {
                // The image is square, half of itemWidth minus 100 px on each side. For example,
                // an itemWidth of 990 gives a 395 px square.
                int width = itemWidth / 2 - 100;
                ViewGroup.LayoutParams imageParams = image.getLayoutParams();
                imageParams.width = width;
                imageParams.height = width;
                image.setLayoutParams(imageParams);

                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                // Wrap content lets each row take the height of its resized image.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                itemView.setLayoutParams(params);
            }
        }
    }
}
