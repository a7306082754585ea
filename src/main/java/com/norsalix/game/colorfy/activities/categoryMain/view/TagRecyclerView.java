/*
 * Horizontal tag bar. It builds its items once in the constructor from the two fixed tags plus the
 * tag ids and names read from PictureDao. Taps reach selectTag through click listeners set as each
 * child is attached. selectTag marks the row in the adapter and reports the tag id, not the
 * position, to the listener.
 */
package com.norsalix.game.colorfy.activities.categoryMain.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.norsalix.game.colorfy.activities.categoryMain.adapter.TagRecyclerAdapter;
import com.norsalix.game.colorfy.activities.categoryMain.entity.TagItem;
import com.norsalix.game.colorfy.model.storage.PictureDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The gallery's row of tags: "all" (tag 0), the bonus pictures (tag -1), then the picture tags of
 * tag_show.csv with their names from tag_resource.csv. Tapping one selects it.
 */
public class TagRecyclerView extends RecyclerView {
    public boolean destroyed;
    private OnTagClickListener onTagClickListener;
    /**
     * Position order is fixed: 0 is "all", 1 is bonus, and picture tags follow in the order
     * PictureDao returns them.
     */
    private final List<TagItem> tags = new ArrayList<>();
    private final TagRecyclerAdapter tagAdapter;

    public TagRecyclerView(Context context) {
        this(context, null);
    }

    public TagRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tags.add(new TagItem(0, "tag_all", TagItem.TagType.NORMAL));
        // The bonus tag is created with the SELECTED type. The tag row starts with it marked.
        tags.add(new TagItem(-1, "tag_bonus", TagItem.TagType.SELECTED));
        List<Integer> tagIds = PictureDao.getInstance().getTagIds();
        Map<Integer, String> tagNames = PictureDao.getInstance().getTagNames();
        if (tagIds != null) {
            for (Integer tagId : tagIds) {
                // A tag id with no name gets a null name.
                tags.add(new TagItem(tagId, tagNames.get(tagId), TagItem.TagType.NORMAL));
            }
        }
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tagAdapter = new TagRecyclerAdapter(tags);
        setAdapter(tagAdapter);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Listeners are set per attached child and cleared on detach, so a recycled view
                // never keeps an old listener.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTag(getChildAdapterPosition(v));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    private void selectTag(int position) {
        // getChildAdapterPosition returns -1 for a view no longer bound, which this check drops,
        // as it does any tap after destroyed is set.
        if (destroyed || position < 0 || position >= tags.size()) {
            return;
        }
        tagAdapter.selectedPosition = position;
        // A full refresh, so the adapter can redraw both the previous and the new selection.
        tagAdapter.notifyDataSetChanged();
        if (onTagClickListener != null) {
            // Passes the tag id: for example, tapping position 1 reports -1, the bonus tag.
            onTagClickListener.onTagSelected(tags.get(position).tagId);
        }
    }

    public interface OnTagClickListener {
        void onTagSelected(int tagId);
    }
}
