package com.taltavel.tv;

import android.widget.EdgeEffect;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Factory tạo EdgeEffect an toàn — không vẽ gì cả.
 * Ngăn glow riêng lẻ của từng row khi user lia remote ra ngoài grid.
 */
public class CleanTvEdgeEffectFactory extends RecyclerView.EdgeEffectFactory {
    /**
     * Every direction gets a new NoEdgeEffect bound to the list's context.
     */
    @Override
    protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
        return new NoEdgeEffect(view.getContext());
    }
}
