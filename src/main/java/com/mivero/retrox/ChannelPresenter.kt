/*
 * Leanback presenter that inflates item_channel cards and fills each one from a RetroChannel: the
 * name, the zero-padded order, a category shown in two text views, and a logo loaded with Glide.
 * Each bound card forwards clicks to onChannelClick, which does nothing by default.
 * onUnbindViewHolder clears the Glide request and removes the click listener, so a recycled view
 * neither shows a stale logo nor fires for the old channel.
 */
package com.mivero.retrox

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ChannelPresenter(
    private val onChannelClick: (RetroChannel) -> Unit = {}
) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Items must be RetroChannel; any other type throws ClassCastException.
        val canal = item as RetroChannel
        val context = viewHolder.view.context

        val imgLogo = viewHolder.view.findViewById<ImageView>(R.id.channel_logo)
        val tvName = viewHolder.view.findViewById<TextView>(R.id.channel_name)
        val tvNumber = viewHolder.view.findViewById<TextView>(R.id.channel_number)
        val tvCategoryBadge = viewHolder.view.findViewById<TextView>(R.id.channel_category_badge)
        val tvCategoryLabel = viewHolder.view.findViewById<TextView>(R.id.channel_category_label)

        tvName.text = canal.nombre
        // Example: orden 5 displays "05", while 123 displays in full as "123".
        tvNumber.text = String.format("%02d", canal.orden)

        // A null, empty or whitespace-only category falls back to the channel_category_default
        // string.
        val categoria = canal.categoria?.trim().orEmpty().ifEmpty {
            context.getString(R.string.channel_category_default)
        }
        tvCategoryBadge.text = categoria
        tvCategoryLabel.text = categoria

        if (!canal.logo.isNullOrEmpty()) {
            // The image is sized to 200x130 and cached on disk. A failed load shows the generic
            // report icon.
            Glide.with(context)
                .load(canal.logo)
                .centerInside()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(200, 130)
                .error(android.R.drawable.ic_menu_report_image)
                .into(imgLogo)
        } else {
            // The icon is set explicitly so a reused view never keeps an earlier image.
            imgLogo.setImageResource(android.R.drawable.ic_menu_report_image)
        }

        viewHolder.view.setOnClickListener {
            onChannelClick(canal)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val imgLogo = viewHolder.view.findViewById<ImageView>(R.id.channel_logo)
        Glide.with(viewHolder.view.context).clear(imgLogo)
        viewHolder.view.setOnClickListener(null)
    }
}
