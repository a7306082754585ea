/*
 * Base for a list cell that holds one PictureInfo and redraws when it reports a change. setItem
 * swaps in the picture, hands itemListener to it through setListenerWithContext, then calls reset
 * and bind(0). Later index changes arrive through itemListener and call bind with their type. The
 * flag setters only store values and never rebind, so a change shows at the next bind.
 */
package com.norsalix.game.colorfy.activities.item;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.model.PictureInfo;

/**
 * 列表项的基类，负责绑定 {@link PictureInfo} 并在其变化时刷新显示
 */
public abstract class ItemBase {
    private final String tag = "ItemBaseSubclass";
    protected View itemView;

    protected boolean refreshPending = false;
    protected boolean selected = false;
    protected boolean dayNumberVisible = false;
    protected boolean newBadgeVisible = false;
    protected boolean extraFlag = false;

    public Context context;
    public PictureInfo item;
    public ActivityLauncher.DrawSource source;

    public ItemBase(Context context, View itemView) {
        this.context = context;
        this.itemView = itemView;
    }

    void reset() {

    }

    PictureInfo.IndexListener itemListener = new PictureInfo.IndexListener() {
        @Override
        public void onIndexChanged(final int type) {
            boolean isAlive = true;
            // A context that is not an Activity counts as alive, so binding always proceeds for
            // it; for a destroyed Activity nothing is rebound.
            if (context instanceof Activity) {
                isAlive = !((Activity) context).isDestroyed();
            }
            if (!isAlive && item != null) {
                item.setListener(itemListener);
            }
            if (isAlive) {
                bind(type);
            }
        }
    };

    protected abstract void bind(int type);

    /**
     * item must be non-null because it is dereferenced before any binding; reset runs before
     * bind(0) so the subclass can clear stale content first.
     */
    public final void setItem(PictureInfo item, ActivityLauncher.DrawSource source) {
        if (this.item != null) {
            this.item.setListener(itemListener);
        }
        this.source = source;
        this.item = item;
        this.item.setListenerWithContext(itemListener, context);
        reset();
        bind(0);
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;

    }

    public final void clearRefreshPending() {
        this.refreshPending = false;
    }

    public final void enableDayNumber() {
        this.dayNumberVisible = true;
    }

    /**
     * 红点
     */
    public final void enableNewBadge() {
        this.newBadgeVisible = true;
    }

    public final void enableExtraFlag() {
        this.extraFlag = true;
    }
}
