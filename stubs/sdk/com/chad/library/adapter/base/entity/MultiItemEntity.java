/*
 * Stands in for BaseRecyclerViewAdapterHelper 2.x (com.github.CymChad, served only by JitPack, which
 * is out of reach here): the item of a BaseMultiItemQuickAdapter, whose type picks the row layout.
 */
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
