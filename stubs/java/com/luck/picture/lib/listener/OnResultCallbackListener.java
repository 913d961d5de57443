// Replacement for PictureSelector 2.x (not served): receives the picked pictures.
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {
    void onResult(List<T> result);
}
