package com.meldavan.container.ui.web

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class SaveToAlbumTarget(private val imageUrl: String) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val saved = ImageUtils.save2Album(resource, Bitmap.CompressFormat.PNG) != null
        ToastUtils.showShort(if (saved) "保存成功" else "保存失败")
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        LogUtils.e("加载失败 $imageUrl")
        ToastUtils.showShort("保存失败")
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
