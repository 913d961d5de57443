/*
 * Callback that a picture list screen implements to refresh its rows or to receive new items,
 * either replacing or appending them.
 */
package app.picture.ui;

import com.evvania.app.entity.Picture;

import java.util.List;

public interface PictureListView {
    void notifyDataSetChanged();

    void updateData(List<Picture> items, boolean append);
}
