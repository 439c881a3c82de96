/*
 * Binds channel program items into rounded, roughly 16:9 cards in a single row. The constructor
 * trims the list to the column count from preferences, defaulting to 6. Each bind re-reads that
 * count to size the card, then loads the poster through Glide or shows a fallback view. It also
 * attaches click, key and focus handlers. Gaining focus enlarges the card and, when the context is
 * MainActivity, records the apps area as the last focused area.
 */
package com.taltavel.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter hiển thị thẻ chương trình.
 * Duy trì 16:9 và bo góc.
 */
public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ProgramViewHolder> {

    /**
     * Receives the item that was bound to the clicked card; with a null listener, clicks do
     * nothing.
     */
    public interface OnProgramClickListener {
        void onProgramClicked(ChannelManager.ProgramItem program);
    }

    private final Context context;
    private final List<ChannelManager.ProgramItem> programs;
    private final OnProgramClickListener listener;
    private final int cornerRadiusPx;
    private final AppPreferences preferences;

    public ProgramAdapter(Context context, List<ChannelManager.ProgramItem> programs, AppPreferences preferences,
                          OnProgramClickListener listener) {
        this.context = context;
        this.preferences = preferences;
        // subList returns a view over the caller's list rather than a copy, so that list must not
        // be structurally changed while this adapter is in use.
        List<ChannelManager.ProgramItem> base = programs != null ? programs : new ArrayList<>();
        int cols = preferences != null ? preferences.getChannelColumns() : 6;
        // For example, 4 columns with 10 programs keeps the first 4 items, while 6 columns with 3
        // programs keeps all 3.
        this.programs = base.subList(0, Math.min(cols, base.size()));
        this.listener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 this gives 24px. The same value rounds the Glide bitmap and the holders'
        // clip outlines, so their corners match.
        this.cornerRadiusPx = (int) (12 * density);
    }

    @NonNull
    @Override
    public ProgramViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_program_card, parent, false);
        return new ProgramViewHolder(view, cornerRadiusPx);
    }

    @Override
    public void onBindViewHolder(@NonNull ProgramViewHolder holder, int position) {
        ChannelManager.ProgramItem item = programs.get(position);

        // The count is read again on every bind, so a later preference change resizes cards. The
        // item count still stays at the trim made in the constructor.
        int columns = preferences != null ? preferences.getChannelColumns() : 6;

        // 16:9 card size and margins depending on the column count
        int widthDp, heightDp, startDp, endDp;
        // Any count other than 4 or 5 falls through to the 6-column sizes.
        switch (columns) {
            case 4:
                widthDp = 208;
                heightDp = 122;
                startDp = 8;
                endDp = 8;
                break;
            case 5:
                widthDp = 163;
                heightDp = 98;
                startDp = 8;
                endDp = 8;
                break;
            case 6:
            default:
                widthDp = 137;
                heightDp = 82;
                startDp = 6;
                endDp = 6;
                break;
        }

        float density = context.getResources().getDisplayMetrics().density;
        // The casts truncate; for example, 137dp at density 1.5 is 205.5, which becomes 205px.
        int widthPx = (int) (widthDp * density);
        int heightPx = (int) (heightDp * density);
        int startPx = (int) (startDp * density);
        int endPx = (int) (endDp * density);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        if (lp != null) {
            // Layout params are reassigned only when a value differs, which avoids a new layout
            // request on rebinds that change nothing.
            if (lp.width != widthPx || lp.height != heightPx ||
                lp.getMarginStart() != startPx || lp.getMarginEnd() != endPx) {
                lp.width = widthPx;
                lp.height = heightPx;
                lp.setMarginStart(startPx);
                lp.setMarginEnd(endPx);
                holder.itemView.setLayoutParams(lp);
            }
        }

        // Logo card → ẩn title và scrim
        if (item.isLogoCard) {
            // Both branches reset visibility, background, scale type and padding because recycled
            // holders may last have shown the other kind of card.
            holder.title.setVisibility(View.GONE);
            if (holder.scrim != null) holder.scrim.setVisibility(View.GONE);
            if (holder.cardInner != null) holder.cardInner.setCardBackgroundColor(Color.parseColor("#16202C"));
            holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.poster.setPadding(0, 0, 0, 0);

            if (item.posterArtUri != null && !item.posterArtUri.isEmpty()) {
                holder.poster.setVisibility(View.VISIBLE);
                holder.fallback.setVisibility(View.GONE);
                // The bitmap is decoded at twice the card's pixel size in RGB_565. It is
                // center-cropped before the corners are rounded, so the rounding follows the
                // cropped edges, and the transformed result is what gets disk-cached.
                Glide.with(context).load(item.posterArtUri)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(widthPx * 2, heightPx * 2)
                    .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(cornerRadiusPx)))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.poster);
            } else {
                holder.poster.setVisibility(View.GONE);
                holder.fallback.setVisibility(View.VISIBLE);
            }
        } else {
            // Bình thường: hiện title và scrim
            holder.title.setVisibility(View.VISIBLE);
            // Only normal cards receive text; logo cards keep the title hidden.
            holder.title.setText(item.title);
            if (holder.scrim != null) holder.scrim.setVisibility(View.VISIBLE);
            if (holder.cardInner != null) holder.cardInner.setCardBackgroundColor(Color.parseColor("#16202C"));
            holder.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.poster.setPadding(0, 0, 0, 0);

            if (item.posterArtUri != null && !item.posterArtUri.isEmpty()) {
                holder.poster.setVisibility(View.VISIBLE);
                holder.fallback.setVisibility(View.GONE);
                Glide.with(context).load(item.posterArtUri)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(widthPx * 2, heightPx * 2)
                    .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(cornerRadiusPx)))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.poster);
            } else {
                holder.poster.setVisibility(View.GONE);
                holder.fallback.setVisibility(View.VISIBLE);
            }
        }

        // The lambda captures the item from this bind, and each rebind replaces the listener.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onProgramClicked(item);
        });

        // Keep D-pad focus from leaving the row horizontally at either end
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            // The position is read when the key arrives rather than at bind time, so it stays
            // correct after items move. NO_POSITION lets the event pass through.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return false;
            // Consuming the key stops focus at the row's ends; for example, with 6 items, RIGHT on
            // position 5 is swallowed.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pos == getItemCount() - 1) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos == 0) return true;
            return false;
        });

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // The focused card grows to 1.06 times its size over 160ms, and losing focus
                // animates it back to 1.0.
                v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(160).start();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).setLastFocusArea(MainActivity.FOCUS_AREA_APPS);
                }
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(160).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    static class ProgramViewHolder extends RecyclerView.ViewHolder {
        final CardView cardInner;
        final ImageView poster;
        final View fallback;
        final View scrim;
        final TextView title;

        /**
         * The radius is passed in so the clip outline uses the same value as the Glide rounding.
         */
        public ProgramViewHolder(@NonNull View itemView, int cornerRadiusPx) {
            super(itemView);
            cardInner = itemView.findViewById(R.id.card_inner);
            poster = itemView.findViewById(R.id.program_poster);
            fallback = itemView.findViewById(R.id.program_fallback);
            scrim = itemView.findViewById(R.id.program_scrim);
            title = itemView.findViewById(R.id.program_title);

            // One provider is shared by the card and the poster. It reads the view's current size
            // each time it is asked, so the outline follows later size changes.
            ViewOutlineProvider rrOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadiusPx);
                }
            };
            // Null checks let layouts that lack these views still bind without clipping.
            if (cardInner != null) {
                cardInner.setOutlineProvider(rrOutlineProvider);
                cardInner.setClipToOutline(true);
            }
            if (poster != null) {
                poster.setOutlineProvider(rrOutlineProvider);
                poster.setClipToOutline(true);
            }
        }
    }
}
