package com.taltavel.tv;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 전용 LayoutManager: 부드러운 스크롤 및 자동 프리패치 최적화
 */
public class TvHorizontalLayoutManager extends LinearLayoutManager {

    public TvHorizontalLayoutManager(Context context) {
        // HORIZONTAL 방향, 역순 false
        super(context, LinearLayoutManager.HORIZONTAL, false);
        // 레이아웃 전/후 일정 범위의 아이템 레이아웃 계산을 프리패치하여 버벅임 방지
        setItemPrefetchEnabled(true);
        setInitialPrefetchItemCount(2);
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        // 좌우 500px씩 추가 레이아웃 공간 확보 (부드러운 스크롤 시 공백 제거)
        extraLayoutSpace[0] = 500;
        extraLayoutSpace[1] = 500;
    }

    @Override
    public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate) {
        return requestChildRectangleOnScreen(parent, child, rect, immediate, false);
    }

    @Override
    public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate, boolean focusedChildVisible) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        // Margins count as part of the item, so the scroll also brings the card's margin inside
        // the visible width.
        int left = child.getLeft() - (lp != null ? lp.leftMargin : 0);
        int right = child.getRight() + (lp != null ? lp.rightMargin : 0);
        int width = parent.getWidth();

        // Only the smallest shift that fits the child inside 0..width is used, and the rect
        // argument is ignored. For example, right 1960 with width 1920 gives dx 40. If an item is
        // wider than the parent and starts off-screen, the left branch wins.
        int dx = 0;
        // 아이템이 화면 좌측보다 먼저 나와 있다면 화면 왼쪽에 붙임
        if (left < 0) {
            dx = left;
        } else if (right > width) {
            // 오른쪽 끝이 화면 밖으로 밀려나면 화면 오른쪽에 붙임
            dx = right - width;
        }

        if (dx != 0) {
            if (immediate) {
                parent.scrollBy(dx, 0);
            } else {
                parent.smoothScrollBy(dx, 0);
            }
            // Returns false without moving when the child is already fully visible.
            return true;
        }
        return false;
    }

    @Override
    public View onFocusSearchFailed(@NonNull View focused, int direction, @NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        // 포커스 검색 실패 시 새 아이템을 레이아웃하지 않고 포커스를 현재 위치에 둠
        return null;
    }
}
