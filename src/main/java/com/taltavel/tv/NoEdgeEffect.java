/*
 * Replaces the over-scroll edge effect with one that ignores pulls, releases and flings, draws
 * nothing and is transparent.
 */
package com.taltavel.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

/**
 * An EdgeEffect that never draws, disabling the over-scroll glow.
 */
public class NoEdgeEffect extends EdgeEffect {
    public NoEdgeEffect(Context context) {
        super(context);
    }

    @Override
    public void onPull(float deltaDistance) {}

    @Override
    public void onPull(float deltaDistance, float displacement) {}

    @Override
    public void onRelease() {}

    @Override
    public void onAbsorb(int velocity) {}

    /**
     * Reporting finished and returning false from draw mean the effect never asks for another
     * frame.
     */
    @Override
    public boolean isFinished() { return true; }

    @Override
    public boolean draw(Canvas canvas) { return false; }

    @Override
    public int getColor() { return android.graphics.Color.TRANSPARENT; }
}
