/*
 * A RecyclerView that suppresses overscroll glow, scrollbars, fading edges and the focus
 * highlight. Every constructor runs the same setup, and any edge-effect factory set later is
 * replaced by the silent one. On each draw and scroll it finishes the edge effects held in
 * RecyclerView's private fields, which are located once by reflection when the class loads.
 */
package com.taltavel.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

/**
 * RecyclerView Clean TV.
 * Tắt hoàn toàn glow, scrollbar.
 */
public class CleanTvRecyclerView extends RecyclerView {

    /**
     * One factory shared by all instances; its effects come from NoEdgeEffect.
     */
    private static final CleanTvEdgeEffectFactory SILENT_EDGE_FACTORY =
            new CleanTvEdgeEffectFactory();

    /**
     * If any of the four names is absent from the RecyclerView in use, the static block fails, the
     * flag stays false and killGlows does nothing.
     */
    private static Field sLeftGlowField, sRightGlowField, sTopGlowField, sBottomGlowField;
    private static boolean sFieldsInitialized = false;

    static {
        try {
            sLeftGlowField  = RecyclerView.class.getDeclaredField("mLeftGlow");
            sLeftGlowField.setAccessible(true);
            sRightGlowField = RecyclerView.class.getDeclaredField("mRightGlow");
            sRightGlowField.setAccessible(true);
            sTopGlowField   = RecyclerView.class.getDeclaredField("mTopGlow");
            sTopGlowField.setAccessible(true);
            sBottomGlowField= RecyclerView.class.getDeclaredField("mBottomGlow");
            sBottomGlowField.setAccessible(true);
            sFieldsInitialized = true;
        } catch (Throwable ignored) {
            sFieldsInitialized = false;
        }
    }

    public CleanTvRecyclerView(Context context) {
        super(context);
        initCleanTv();
    }

    public CleanTvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCleanTv();
    }

    public CleanTvRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCleanTv();
    }
 
    private void initCleanTv() {
        // Asks RecyclerView not to pull its edge effects on overscroll; the factory and killGlows
        // cover any effect that still appears.
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setScrollbarFadingEnabled(false);

        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);

        // Children may draw outside this view's bounds and over its padding.
        setClipChildren(false);
        setClipToPadding(false);
        // Calls super directly; the override below would install the same factory anyway.
        super.setEdgeEffectFactory(SILENT_EDGE_FACTORY);
        // Tắt vẽ các viền tối/nút mũi tên mặc định ở cạnh
        setScrollIndicators(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The focus highlight setter exists only from API 26, hence the version check.
            setDefaultFocusHighlightEnabled(false);
        }
    }

    /** Dập tắt toàn bộ glow bằng Reflection */
    private void killGlows() {
        if (!sFieldsInitialized) return;
        try {
            if (sLeftGlowField != null) {
                // Each field stays null until RecyclerView creates that edge's effect, hence the
                // null checks; finish() ends an effect at once.
                EdgeEffect ef = (EdgeEffect) sLeftGlowField.get(this);
                if (ef != null) ef.finish();
            }
            if (sRightGlowField != null) {
                EdgeEffect ef = (EdgeEffect) sRightGlowField.get(this);
                if (ef != null) ef.finish();
            }
            if (sTopGlowField != null) {
                EdgeEffect ef = (EdgeEffect) sTopGlowField.get(this);
                if (ef != null) ef.finish();
            }
            if (sBottomGlowField != null) {
                EdgeEffect ef = (EdgeEffect) sBottomGlowField.get(this);
                if (ef != null) ef.finish();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void setEdgeEffectFactory(EdgeEffectFactory factory) {
        // Ignores the argument, so callers cannot turn the glow back on.
        super.setEdgeEffectFactory(SILENT_EDGE_FACTORY);
    }

    // Scrollbars never wake up
    @Override
    protected boolean awakenScrollBars() {
        return false;
    }

    @Override
    protected boolean awakenScrollBars(int startDelay, boolean invalidate) {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) return;
        // Finishes effects before drawing so none is drawn, and again afterwards so none stays
        // active into the next frame.
        killGlows();
        super.draw(canvas);
        killGlows();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        killGlows();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        killGlows();
        // Once scrolling settles, this view and its parent are redrawn.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            invalidate();
            if (getParent() instanceof View) {
                ((View) getParent()).invalidate();
            }
        }
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        // super is reached only with a null canvas, so for a real canvas View's foreground pass,
        // which draws scrollbars and the foreground drawable, is skipped.
        if (canvas == null) {
            super.onDrawForeground(canvas);
        }
    }
}
