/*
 * Keeps one picture's state (paint status, unlock time and source, active flag, session start) and
 * exposes it through PictureInfo, loading directory, duplicate and version data from PictureDao on
 * first use and caching it in fields. Each mutator that changes state calls postStatus with a
 * mask; postStatus saves the item with upsertPictureMeta and then hands the mask to the registered
 * IndexListener objects on the main thread. Listeners and their contexts are held by weak
 * references and pruned during each notification. Moving to FINISHED records the completion,
 * clears the active flag and grants experience taken from the level config. Paint sessions are
 * shared and reference counted until their release callback clears the field.
 */
package com.norsalix.game.colorfy.model.picture;

import com.tormerio.commons.event.EventCenter;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.model.ActiveCounter;
import com.norsalix.game.colorfy.model.AppEvent;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.PictureStats;
import com.norsalix.game.colorfy.model.level.UserLevel;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.storage.ConfigReader;
import com.norsalix.game.colorfy.model.storage.PictureDao;
import com.norsalix.game.colorfy.model.storage.ResetTask;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PictureItem implements PictureInfo {

    private PaintStatus status;
    PaintModel session;
    /**
     * Each entry pairs a listener with an optional context, both weakly held, so registration
     * alone keeps neither alive; a null context reference means the listener is never dropped for
     * its context.
     */
    private List<Pair<WeakReference<IndexListener>, WeakReference<Context>>> listeners = new ArrayList<>();
    private String objectId;
    private String title;
    private String sourceLabel;
    private boolean featured;
    private boolean locked;
    private int baseCompletion;
    private boolean started;
    private double progress;
    private long unlockTime;
    private int pictureIndex;
    private long startTime;
    private boolean queued;
    private String thumbnailName;
    private String thumbnailDir;
    private int hintCount;
    private int tries;
    private boolean ready = false;
    private boolean active;
    private long lastTouched = 0;
    private UnlockSource source;
    private boolean highlighted = false;
    private Map<Integer, Integer> rewardMap;
    /**
     * A null or zero in these caches means the value has not been loaded yet; see the getters for
     * when a lookup repeats.
     */
    private String cachedDuplicateId = null;
    private String cachedObjectDir = null;
    private String cachedDuplicateDir = null;
    private int cachedVersion = 0;
    private boolean dismissed = false;

    /**
     * Locked, progress, hint and try counts always start at their defaults here, whatever the
     * stored data; the source string is parsed into an UnlockSource by fromValue.
     */
    public PictureItem(String objectId, String title, boolean featured, int baseCompletion, int pictureIndex,
                       PaintStatus status, boolean queued, long startTime, boolean active,
                       boolean started, long unlockTime, String thumbnailName, String thumbnailDir,
                       String source, String sourceLabel, Map<Integer, Integer> paintCounts) {
        this.objectId = objectId;
        this.title = title;
        this.featured = featured;
        this.locked = false;
        this.baseCompletion = baseCompletion;
        this.pictureIndex = pictureIndex;
        this.status = status;
        this.queued = queued;
        this.startTime = startTime;
        this.active = active;
        this.started = started;
        this.progress = 0.0;
        this.unlockTime = unlockTime;
        this.thumbnailName = thumbnailName;
        this.thumbnailDir = thumbnailDir;
        this.hintCount = 0;
        this.tries = 0;
        this.sourceLabel = sourceLabel;
        this.source = UnlockSource.fromValue(source);
        this.rewardMap = paintCounts;
    }

    @Override
    public final boolean isFree() {
        return featured;
    }

    @Override
    public final boolean isUnlocked() {
        // True only while the highlighted flag set by setShared is on and the status is not
        // FINISHED.
        return !isSpecial() && highlighted;
    }

    @Override
    public final boolean isSpecial() {
        return status == PaintStatus.FINISHED;
    }

    @Override
    public final boolean isHidden() {
        // Any of the three flags is enough; start() clears started, but queued is never cleared in
        // this class once reset sets it.
        return started || featured || queued;
    }

    @Override
    public final boolean isNew() {
        return locked;
    }

    @Override
    public final boolean isPremium() {
        return source == UnlockSource.DEEP_LINK;
    }

    @Override
    public final boolean isReady() {
        return source == UnlockSource.BONUS_REWARD || source == UnlockSource.BONUS_FACEBOOK;
    }

    @Override
    public final boolean isFinished() {
        // True when ScreenUtils.daysBetween reports zero days between the stored unlock time and
        // now.
        return ScreenUtils.daysBetween(unlockTime, System.currentTimeMillis()) == 0;
    }

    @Override
    public final String getAuthor() {
        return PictureFiles.getPictureImagePath(getId());
    }

    @Override
    public final String getCategory() {
        // Swaps the extension in the id, so an id of "a.png" gives the pictures dir plus "a.gif";
        // isAnimated checks that file on disk.
        return PictureFiles.getPicturesDir() + getId().replace(".png", ".gif");
    }

    @Override
    public final boolean isAnimated() {
        return new File(getCategory()).exists();
    }

    @Override
    public final String getId() {
        return objectId;
    }

    @Override
    public final int getCount() {
        return pictureIndex;
    }

    @Override
    public final long getDuration() {
        return lastTouched;
    }

    @Override
    public final void setTimestamp(long timestamp) {
        lastTouched = timestamp;
    }

    @Override
    public final String getName() {
        // Reads Obj_Dir for this id once and caches it; when no row exists the cache stays null,
        // so the query runs again on every later call.
        if (cachedObjectDir == null) {
            PictureDao pictureDao = PictureDao.getInstance();
            String objectId = this.objectId;
            String query = " select Obj_Dir from PCG_PICTURE_OBJECT_RESOURCE where ID = ?";
            Cursor cursor = pictureDao.database.rawQuery(query, new String[]{String.valueOf(objectId)});
            String objectFilePath = null;
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                objectFilePath = cursor.getString(0);
            }
            cursor.close();
            if (objectFilePath == null) {
                Log.d("duplicateTest", "getObjectDir null : objectID = " + objectId);
            }
            cachedObjectDir = objectFilePath;
        }
        return cachedObjectDir;
    }

    @Override
    public final String getTitle() {
        // Same pattern for the duplicate id; getDescription depends on this value to look up its
        // directory.
        if (cachedDuplicateId == null) {
            PictureDao pictureDao = PictureDao.getInstance();
            String objectId = this.objectId;
            String query = " select Duplicate_ID from PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE where Object_ID = ?";
            Cursor cursor = pictureDao.database.rawQuery(query, new String[]{String.valueOf(objectId)});
            String duplicateId = null;
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                duplicateId = cursor.getString(0);
            }
            cursor.close();
            if (duplicateId == null) {
                Log.d("duplicateTest", "getDuplicateID null : objectID = " + objectId);
            }
            cachedDuplicateId = duplicateId;
        }
        return cachedDuplicateId;
    }

    @Override
    public final String getDescription() {
        if (cachedDuplicateDir == null) {
            PictureDao pictureDao = PictureDao.getInstance();
            // The duplicate id comes from getTitle, so this may trigger that query first.
            String duplicateId = getTitle();
            String query = " select Dup_Dir from PCG_PICTURE_DUPLICATE_RESOURCE where ID = ?";
            Cursor cursor = pictureDao.database.rawQuery(query, new String[]{String.valueOf(duplicateId)});
            String duplicateDir = null;
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                duplicateDir = cursor.getString(0);
            }
            cursor.close();
            if (duplicateDir == null) {
                Log.d("duplicateTest", "getDuplicateDir null : duplicateID = " + duplicateId);
            }
            cachedDuplicateDir = duplicateDir;
        }
        return cachedDuplicateDir;
    }

    @Override
    public final int getType() {
        // Zero is the not-loaded sentinel, and the result is forced to at least 1 below, so the
        // query runs at most once per item.
        if (cachedVersion == 0) {
            PictureDao pictureDao = PictureDao.getInstance();
            String objectId = this.objectId;
            String query = " select Version from PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE where Object_ID = ?";
            Cursor cursor = pictureDao.database.rawQuery(query, new String[]{String.valueOf(objectId)});
            int version = 0;
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                version = cursor.getInt(0);
            }
            cursor.close();
            // a missing or zero version counts as version 1
            if (version == 0) {
                version = 1;
                Log.d("duplicateTest", "version 0 : objectID = " + objectId);
            }
            cachedVersion = version;
        }
        return cachedVersion;
    }

    @Override
    public final String getUrl() {
        ScreenUtils.prepare();
        return PictureFiles.getPreviewPath(this);
    }

    @Override
    public final String getThumbnailPath() {
        return thumbnailName;
    }

    @Override
    public final String getImagePath() {
        return thumbnailDir;
    }

    @Override
    public final boolean isEnabled() {
        return active;
    }

    @Override
    public final void setListener(IndexListener listener) {
        // Removes the given listener, stopping at its first match, and also drops entries whose
        // listener was collected along the way.
        for (Iterator<Pair<WeakReference<IndexListener>, WeakReference<Context>>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            WeakReference<IndexListener> weakRef = iterator.next().first;
            IndexListener item = weakRef.get();
            if (item == null) {
                iterator.remove();
            }

            if (item == listener) {
                iterator.remove();
                break;
            }
        }

    }

    @Override
    public final void setListenerWithContext(IndexListener listener, Context context) {
        if (listener == null) {
            return;
        }
        // An already registered listener is ignored, so a listener appears at most once however
        // often it is added.
        for (int i = 0; i < listeners.size(); i++) {
            Pair<WeakReference<IndexListener>, ?> p = listeners.get(i);
            if (p.first != null && listener == p.first.get()) {
                return;
            }
        }
        WeakReference<IndexListener> listenerRef = new WeakReference<>(listener);
        WeakReference<Context> contextRef = context == null ? null : new WeakReference<>(context);
        listeners.add(new Pair<>(listenerRef, contextRef));
    }

    @Override
    public final void setShared(boolean shared) {
        // Persists and notifies even when the value did not change.
        highlighted = shared;
        postStatus(TypeIds.TYPE_ONE);
    }

    @Override
    public final void setFree(boolean free) {
        // Passing true starts a session, which itself posts TYPE_THREE and the obtained event
        // before this TYPE_TWO post; false only posts.
        if (free) {
            beginSession();
        }
        postStatus(TypeIds.TYPE_TWO);
    }

    private void beginSession() {
        // Marks the picture as started, stamps the start time, adds it to My Art in the DAO, then
        // persists, notifies and broadcasts the change.
        started = true;
        startTime = Calendar.getInstance().getTimeInMillis();
        PictureDao.getInstance().addMyArt(objectId);
        postStatus(TypeIds.TYPE_THREE);
        EventCenter.sendEvent(AppEvent.PICTURE_OBTAINED_CHANGED);
    }

    @Override
    public final boolean isShared() {
        // Any positive unlock time counts, so once setSource has stamped one, setSource does
        // nothing more.
        return unlockTime > 0;
    }

    @Override
    public final long getStartTime() {
        return unlockTime;
    }

    @Override
    public final void setFinished(boolean disable) {
        // Acts only on a real change, so each item moves ActiveCounter.count by at most one in
        // each direction. The shared hook fires when the count goes from 0 to 1 and again when it
        // returns to 0; for example two active items give a count of 2, and the hook fires only
        // after both are turned off.
        if (active != disable) {
            active = disable;
            if (disable) {
                ActiveCounter.getInstance();
                if (++ActiveCounter.count == 1) {
                    ActiveCounter.onActiveStateChanged();
                }
            } else {
                ActiveCounter.getInstance();
                if (--ActiveCounter.count == 0) {
                    ActiveCounter.onActiveStateChanged();
                }
            }
            postStatus(TypeIds.TYPE_FOUR);
        }

    }

    @Override
    public final void setSource(UnlockSource source) {
        // The first call stamps the current time and keeps the source; later calls are ignored
        // because isShared is then true.
        if (!isShared()) {
            unlockTime = System.currentTimeMillis();
            this.source = source;
            postStatus(TypeIds.TYPE_FIVE);
        }
    }

    // Saves this item, then notifies the listeners on the main thread.
    private void postStatus(int updateMask) {
        // A zero mask skips both the save and the notification.
        if (updateMask == 0) {
            return;
        }

        // The save happens on the calling thread before any listener hears of the change.
        PictureDao.getInstance().upsertPictureMeta(this);

        // Off the main thread the notification is posted to the main looper, so listeners always
        // run there, but later than the save.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    PictureItem.this.notifyListeners(updateMask);
                }
            });
            return;
        }
        notifyListeners(updateMask);
    }

    // Drops listeners that are gone or whose context is destroyed, notifies the rest.
    final void notifyListeners(int mask) {
        // Iterates over a copy, so removing dead entries or listeners that register during a
        // callback cannot disturb the loop.
        List<Pair<WeakReference<IndexListener>, WeakReference<Context>>> list =
                new ArrayList<>(listeners);
        for (int j = 0; j < list.size(); j++) {
            Pair<WeakReference<IndexListener>, WeakReference<Context>> pair = list.get(j);
            boolean isRefCleared;
            if (pair.first != null) {
                WeakReference<IndexListener> wRef = pair.first;
                IndexListener indexListener = wRef.get();
                if (indexListener == null) {
                    isRefCleared = true;
                } else {
                    Context context = null;
                    if (pair.second != null) {
                        context = pair.second.get();
                        // A context that has been collected, or an Activity that is already
                        // destroyed, counts as gone, and its entry is removed without a callback.
                        isRefCleared = context == null || (context instanceof Activity && ((Activity) context).isDestroyed());
                    } else {
                        isRefCleared = false;
                    }
                }
            } else {
                isRefCleared = true;
            }
            if (isRefCleared) {
                listeners.remove(pair);
            } else {
                PictureInfo.IndexListener indexListener = pair.first.get();
                indexListener.onIndexChanged(mask);
            }
        }

    }

    @Override
    public final long getSize() {
        return startTime;
    }

    @Override
    public final int getIndex() {
        // A positive index is looked up in the level config and its "pic_compl_exp" value is
        // parsed; for example index 3 with "40" gives 40. A missing config map or level entry
        // gives 100, and an entry without that key makes parseInt throw NumberFormatException.
        // Otherwise the base completion from the constructor is returned.
        if (pictureIndex > 0) {
            int index = pictureIndex;
            Map<Integer, Map<String, String>> levelConfigs = ConfigReader.getLevelConfigMap();
            if (levelConfigs == null) {
                return 100;
            }
            Map<String, String> levelConfig = levelConfigs.get(index);
            if (levelConfig == null) {
                return 100;
            }
            return Integer.parseInt(levelConfig.get("pic_compl_exp"));
        } else {
            return baseCompletion;
        }
    }

    @Override
    public final PaintStatus getState() {
        return status;
    }

    @Override
    public final void setState(PaintStatus state) {
        // Setting the same status again does nothing, so no save, notification or reward is
        // repeated.
        if (status == state) {
            return;
        }

        status = state;
        int newState = 0;
        // Each status maps to its own mask; FINISHED also records the completion and clears the
        // active flag, which posts TYPE_FOUR before this method's own post.
        switch (state) {
            case NOT_START:
                newState = TypeIds.TYPE_SEVEN;
                break;
            case START:
                newState = TypeIds.TYPE_EIGHT;
                break;
            case PAINTING:
                newState = TypeIds.TYPE_NINE;
                break;
            case FINISHED:
                newState = TypeIds.TYPE_TEN;
                PictureStats.getInstance();
                PictureStats.recordComplete(this);
                setFinished(false);
                break;
        }

        postStatus(newState);

        // The reward is granted only after the FINISHED status has been saved and listeners
        // notified.
        switch (status) {
            case NOT_START:
                break;
            case FINISHED:
                grantReward();
                break;
            default:
                break;
        }
    }

    private void grantReward() {
        String objectId = this.objectId;
        UserLevel userLevel = UserLevel.Instance;
        // Experience is the completion value scaled by a per-picture percent and truncated; for
        // example 100 with 150 percent gives 100 * 150 / 100.0 = 150.
        int rewardPercentage = UserLevel.getExpGainPercent(objectId);

        int completionExp = getIndex();
        int rewardPercentage2 = rewardPercentage;
        int rewardAmount;
        rewardAmount = (int) (completionExp * rewardPercentage2 / 100.0f);

        // the first completion of the day is multiplied by the configured factor
        PictureStats.getInstance();
        // recordComplete runs before this, so the day count read here can already include this
        // completion; when it equals 1 the amount is multiplied, for example 150 by a factor of 2
        // gives 300.
        if (PictureStats.getCompleteCountForDay(com.talsaria.base.AppContext.getInstallDays()) == 1) {
            rewardAmount *= RemoteConfig.getFirstExperience();
        }

        UserLevel.Instance.addExp(rewardAmount);
    }

    @Override
    public final void reset() {
        // Runs only once per item, since queued stays true; it persists the TYPE_SIX change and
        // then starts a session.
        if (!queued) {
            queued = true;
            postStatus(TypeIds.TYPE_SIX);
            beginSession();
        }
    }

    public enum PaintStatus {
        NOT_START, START, PAINTING, FINISHED
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof PictureInfo) {
            // Two items are equal when their ids match, and the other object may be any
            // PictureInfo.
            return objectId.equals(((PictureInfo) other).getId());
        }
        return false;
    }

    @Override
    public final PaintModel getPrice() {
        // One session is shared by all callers and retained on each call; its onReleased callback
        // clears the field so that the next call builds a new one. Unlike getStatus, this path
        // never changes the paint status.
        if (session == null) {
            session = new PictureImpl(this, new PaintModel.SessionCallback() {
                @Override
                public final void onReleased() {
                    session = null;
                }
            }, (byte) 0);
        }
        session.retain();
        return session;
    }

    @Override
    public final PaintModel getStatus() {
        if (session == null) {
            session = new PictureImpl(this, new PaintModel.SessionCallback() {
                @Override
                public final void onReleased() {
                    session = null;
                }
            });
            // A fresh session on a picture that has not been started moves it to START, which
            // saves and notifies.
            if (status == PictureItem.PaintStatus.NOT_START) {
                setState(PictureItem.PaintStatus.START);
            }
        }
        session.retain();
        return session;
    }

    @Override
    public final UnlockSource getSource() {
        return source;
    }

    @Override
    public final Map<Integer, Integer> getPaintCounts() {
        return rewardMap;
    }

    @Override
    public final boolean isDownloaded() {
        return ready;
    }

    @Override
    public final void start() {
        // A ResetTask for this id goes to the DAO's db-thread runner, then the in-memory state is
        // reset: started cleared, start time restamped, change posted and broadcast.
        PictureDao pictureDao = PictureDao.getInstance();
        String objectIdToUsePainCount = this.objectId;
        ResetTask statsTask = new ResetTask(pictureDao, objectIdToUsePainCount);
        pictureDao.runOnDbThread(statsTask);
        started = false;
        startTime = Calendar.getInstance().getTimeInMillis();
        postStatus(TypeIds.TYPE_THREE);
        EventCenter.sendEvent(AppEvent.PICTURE_OBTAINED_CHANGED);
        // Back to NOT_START saves and notifies only if the status differed; setFree(false) then
        // posts TYPE_TWO without starting a session.
        setState(PaintStatus.NOT_START);
        setFree(false);
    }

    @Override
    public final void stop() {
        dismissed = true;
    }
}
