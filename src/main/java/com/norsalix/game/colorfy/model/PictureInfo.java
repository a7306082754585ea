/*
 * Describes one picture in the colouring game: its id, type, image paths, unlock and finish flags,
 * paint counts, timing, metadata, status models and listeners. In the shown code, getId names the
 * files and preference keys a picture's data is kept under. isFree decides whether PictureStats
 * counts a completion as not free, and MarkCompletedTask calls setFree(true) after a save.
 * UnlockSource gives each unlock reason a string form that fromValue maps back, and TypeIds holds
 * the numeric type ids.
 */
package com.norsalix.game.colorfy.model;

import android.content.Context;

import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PictureItem;

import java.util.Map;

/**
 * Picture Info.
 */
public interface PictureInfo {

    /**
     * 获取ID
     */
    String getId();

    /**
     * 获取TYPE ID
     */
    int getType();

    /**
     * 获取原图路径
     */
    String getImagePath();

    /**
     * 获取缩略图路径
     */
    String getThumbnailPath();

    /**
     * Setting the status of picture unlocked.
     * @param unlocked is unlocked
     */
    void setFree(boolean unlocked);

    /**
     * 是否免费
     */
    boolean isFree();

    /**
     * 是否完成
     */
    boolean isFinished();

    /**
     * Set picture is finished.
     * @param finished is finished
     */
    void setFinished(boolean finished);

    boolean isSpecial();

    boolean isEnabled();

    /**
     * Is hidden?
     */
    boolean isHidden();

    boolean isNew();

    int getCount();

    /**
     * Get the painting count by color.
     */
    Map<Integer, Integer> getPaintCounts();

    PictureItem.PaintStatus getState();

    void setState(PictureItem.PaintStatus state);

    boolean isReady();

    /**
     * 是否解锁
     */
    boolean isUnlocked();

    long getStartTime();

    void setTimestamp(long timestamp);

    long getDuration();

    void start();

    void stop();

    String getAuthor();

    String getCategory();

    /**
     * Whether the picture's animation (the .gif at getCategory()) is there.
     */
    boolean isAnimated();

    String getTitle();

    String getName();

    String getUrl();

    int getIndex();

    String getDescription();

    /**
     * Whether this picture is premium.
     */
    boolean isPremium();

    PaintModel getStatus();

    PaintModel getPrice();

    boolean isDownloaded();

    long getSize();

    boolean isShared();

    void setShared(boolean shared);

    void reset();

    UnlockSource getSource();

    void setSource(UnlockSource source);

    void setListener(IndexListener listener);

    void setListenerWithContext(IndexListener listener, Context context);

    /**
     * Callback for a change of the picture's index; setListener and setListenerWithContext each
     * take one.
     */
    interface IndexListener {

        void onIndexChanged(int newIndex);

    }

    /**
     * Each constant keeps its string in value, and fromValue maps every such string back. NULL's
     * own text, "null", has no case of its own and reaches NULL through the default branch.
     */
    enum UnlockSource {

        DAILY_CHALLENGE("daily_challenge"),
        LEVEL_UP("level_up"),
        LOGIN("login"),
        COMPLETE("complete"),
        CONFIG("config"),
        NULL("null"),
        BONUS_REWARD("bonus_reward"),
        BONUS_FACEBOOK("bonus_facebook"),
        DEEP_LINK("deep_link");

        /**
         * Public and not final, so it can be reassigned. fromValue compares against fixed
         * literals, not this field, so a changed value no longer maps back to its constant.
         */
        public String value;

        UnlockSource(String value) {
            this.value = value;
        }

        /**
         * Unknown strings map to NULL, and a null argument throws NullPointerException from the
         * switch.
         */
        public static UnlockSource fromValue(String value) {
            switch (value) {
                case "daily_challenge":
                    return DAILY_CHALLENGE;
                case "level_up":
                    return LEVEL_UP;
                case "login":
                    return LOGIN;
                case "complete":
                    return COMPLETE;
                case "config":
                    return CONFIG;
                case "bonus_reward":
                    return BONUS_REWARD;
                case "bonus_facebook":
                    return BONUS_FACEBOOK;
                case "deep_link":
                    return DEEP_LINK;
                default:
                    return NULL;
            }
        }
    }

    /**
     * Type ids.
     */
    final class TypeIds {

        /**
         * The ids run from 1 to 11 with no gaps.
         */
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_FOUR = 4;
        public static final int TYPE_FIVE = 5;
        public static final int TYPE_SIX = 6;
        public static final int TYPE_SEVEN = 7;
        public static final int TYPE_EIGHT = 8;
        public static final int TYPE_NINE = 9;
        public static final int TYPE_TEN = 10;
        public static final int TYPE_ELEVEN = 11;
        /**
         * Lists all eleven ids in ascending order; being private, it can be read only inside
         * TypeIds.
         */
        private static final int[] TYPE_VALUES = {
                TYPE_ONE,
                TYPE_TWO,
                TYPE_THREE,
                TYPE_FOUR,
                TYPE_FIVE,
                TYPE_SIX,
                TYPE_SEVEN,
                TYPE_EIGHT,
                TYPE_NINE,
                TYPE_TEN,
                TYPE_ELEVEN
        };

        /**
         * The class holds only constants. Being final, it has no subclasses, so this protected
         * constructor can be called only from within the package.
         */
        protected TypeIds() {
        }
    }

}
