/*
 * Stand-in for the player library's thumbnail callback (com.dou361.ijkplayer), which is not
 * served in the form the app calls.
 */
package com.dou361.ijkplayer.listener;

import android.widget.ImageView;

public interface OnShowThumbnailListener {
    void onShowThumbnail(ImageView ivThumbnail);
}
