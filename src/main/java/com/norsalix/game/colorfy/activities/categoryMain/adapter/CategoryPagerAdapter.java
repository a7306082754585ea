/*
 * Feeds a carousel pager with one pre-built view per category item, either a picture card or an ad
 * card. The constructor inflates and binds every view once. instantiateItem then reuses those
 * views by position modulo, and destroyItem never discards them. Tapping a picture's image or its
 * button runs the same flow: log the click, optionally unlock a bonus picture behind a reward ad,
 * then open it. Errors reach the optional ErrorListener.
 */
package com.norsalix.game.colorfy.activities.categoryMain.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdManager;
import com.talsaria.autopilot.EventTracker;
import com.talsaria.util.FileUtils;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.categoryMain.entity.AdItem;
import com.norsalix.game.colorfy.activities.categoryMain.entity.CategoryItem;
import com.norsalix.game.colorfy.activities.categoryMain.entity.PictureItem;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.AppConfig;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.stats.EventLogger;

import java.util.ArrayList;
import java.util.List;

public final class CategoryPagerAdapter extends PagerAdapter {
    /**
     * Optional receiver for failures; it is read at click time, so it can be set after
     * construction, and each use is null-checked. Both failure paths send code "300105".
     */
    public ErrorListener listener;
	public CategoryPagerAdapter(Context context, List<CategoryItem> items) {
		this.context = context;
		this.items = items;

		// The inflater, context and items must be set before buildViews runs, because it reads all
		// three.
		inflater = LayoutInflater.from(context);
		buildViews();
	}

	// Large fixed count so the pager can keep cycling through the views
	@Override
	public final int getCount() {
		// Any non-empty list reports 100 pages, and instantiateItem wraps each position onto the
		// real views. For example, 2 items give 4 views, so page 5 shows view 1.
		return items == null || items.size() == 0 ? 0 : 100;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public final float getPageWidth(int position) {
		// On tablets each page is narrower than the pager, so part of the next page shows beside
		// the current one.
		return ScreenUtils.isTablet() ? 0.82285154f : super.getPageWidth(position);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		// Maps a pager position onto a real view: with 3 items there are 6 views, so position 7
		// gives 7 % 6 = 1, the second item's first copy.
		position = views == null || views.size() == 0 ? 0 : (position % views.size());
		View view = views.get(position);

		// The same view serves many positions, so it is detached from its current parent first;
		// ViewGroup.addView throws if the child already has a parent.
		if (view.getParent() != null)
			container.removeView(view);

		container.addView(view);
		return view;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {}



	/**
	 * Builds every item twice (three times for a single item), so neighbouring pages are distinct view instances even when there
	 * are only one or two items.
	 */
	private void buildViews() {
		// Clearing first means a rebuild replaces the views rather than appending to them.
		views.clear();

		for (CategoryItem item : items) {
			View view;

			// The item's view type picks both the layout and the cast, so AD items must be AdItem
			// and every other item a PictureItem.
			if (item.getViewType() == CategoryItem.ItemType.AD) {
				view = inflater.inflate(R.layout.item_tag_main_pager_ad, null);
				bindAd((AdItem) item, view);
			}
			else {
				view = inflater.inflate(R.layout.item_tag_main_pager, null);
				bindPicture((PictureItem) item, view);
			}

			views.add(view);
		}

		// Repeat
		do {
		// With an empty list this body runs once, adds nothing, and the isEmpty check ends the
		// loop. A single item goes round twice (1 + 1 + 1 = 3 views), while two or more items stop
		// after one pass.
		for (CategoryItem item : items) {
			View view;

			if (item.getViewType() == CategoryItem.ItemType.AD) {
				view = inflater.inflate(R.layout.item_tag_main_pager_ad, null);
				bindAd((AdItem) item, view);
			}
			else {
				view = inflater.inflate(R.layout.item_tag_main_pager, null);
				bindPicture((PictureItem) item, view);
			}

			views.add(view);
		}
		} while (!items.isEmpty() && views.size() < 3);
	}

	private void bindAd(final AdItem item, View v) {
		((TextView) v.findViewById(R.id.tv_title)).setText(item.title);

		TextView textView = (TextView) v.findViewById(R.id.tv_content);

		if (ScreenUtils.isTablet()) {
			// Extra line spacing scales with screen width: 768 px wide gives 8 px, and 1536 px
			// gives 16 px.
			float extra = ScreenUtils.getScreenWidth() * 8 / 768f;
			textView.setLineSpacing(extra, 1f);
		}

		textView.setText(item.content);

		((ImageView) v.findViewById(R.id.bg_text)).setImageBitmap(FileUtils.loadAssetBitmap(item.imagePath));

		// The click is logged first; the link comes from the item's urls map.
		v.findViewById(R.id.banner_ad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventLogger.logFbEntranceClick(item.adId);
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String key = ScreenUtils.LINK_KEY;
					// Any exception from parsing the link, logging or startActivity (for example
					// no app to handle the link) is caught below and logged with the ad id.
					intent.setData(Uri.parse(item.urls.get(key)));
					key = ScreenUtils.TRACK_KEY;
					// The tracking value is logged before the activity starts, so it is recorded
					// even if the start fails.
					EventLogger.logFbEntranceJump(item.adId, item.urls.get(key));
					context.startActivity(intent);
				} catch (Exception e) {
					EventLogger.logFbEntranceType(item.adId,e.getMessage());
				}

			}
		});




    }

	private void bindPicture(final PictureItem item, View v) {
		// One PictureInfo is shared by both click handlers and the thumbnail binding.
		final PictureInfo picture = item.picture;

		ScaledImageView imageView = (ScaledImageView) v.findViewById(R.id.iv);
		// The image and the button run the same click flow.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.DrawSource source = item.reward;
				// Analytics fire only when the "picture" ad feature is on; is_reward is "1" for
				// pictures that are not hidden, matching the reward icon shown further down.
				if (AdManager.isEnabled("picture")) {
					String is_reward = "0";
					if (!picture.isHidden()) {
						EventTracker.getInstance().logTopicEvent("topic-749ci120d", "reward_pic_click", EventTracker.EventScope.LifeTime);
						is_reward = "1";
					}
					EventLogger.logEvent("picture_click",new String[]{"is_reward",is_reward});
				}
				// Only CAROUSEL_BONUS pictures that are not yet shared take the unlock path; every
				// other picture falls straight through to opening.
				if (source.sourceId == ActivityLauncher.DrawSource.DrawSourceKind.CAROUSEL_BONUS) {
					if (!picture.isShared()) {
						if (AppConfig.Instance.needsRewardAdForBonus()) {

							// If no reward ad is ready, the error is reported and the picture is
							// not opened.
							if (!AdManager.isRewardReady("reward", "bomb")) {
								if (listener != null) {
									listener.onError("300105", "AD is not available, please try again later" );
								}
								return;
							}


							// The context is cast to Activity here, so the adapter must be built
							// with an Activity for this path to work.
							AdManager.showRewardAd((Activity) context, "toolReward", "reward", "bomb", new AdManager.RewardListener() {
								@Override
								public void onResult(boolean isLoad, final boolean isReward) {
									// Unlocks only when the ad both loaded and rewarded. The bonus
									// count grows by the list size (1), the picture is added with
									// source BONUS_REWARD, and then it is opened.
									if (isLoad && isReward) {
										List<PictureInfo> pictures = new ArrayList<>();
										pictures.add(picture);
										AppConfig.Instance.setBonusCount(pictures.size() + AppConfig.Instance.getBonusCount());
										PictureManager.getInstance().addPictures(pictures, PictureInfo.UnlockSource.BONUS_REWARD);
										ActivityLauncher.openPictureByType(context, picture, source);
										EventLogger.logBannerClick();
										EventLogger.logClickEvent(picture, source);
									} else {
										if (listener != null) {
											listener.onError("300105", "AD is not available, please try again later" );
										}
									}
								}
							});

							// Returning here skips the shared open steps below, so the picture
							// opens only from the ad callback.
							return;
						} else {
							// When no ad is required, the picture is unlocked at once and then
							// opened by the shared steps below.
							List<PictureInfo> pictures = new ArrayList<>();
							pictures.add(picture);
							AppConfig.Instance.setBonusCount(pictures.size() + AppConfig.Instance.getBonusCount());
							PictureManager.getInstance().addPictures(pictures, PictureInfo.UnlockSource.BONUS_REWARD);
						}
					}
				}
				ActivityLauncher.openPictureByType(context, picture, source);
				EventLogger.logBannerClick();
				EventLogger.logClickEvent(picture, source);
			}
		});

		// The thumbnail is bound once, at build time, because the views are reused rather than
		// rebound.
		ThumbnailBinder.bind(picture, context, imageView);


        ((TextView) v.findViewById(R.id.tv_title)).setText(item.title);
        ((TextView) v.findViewById(R.id.extra_info)).setText(item.extraInfo);

        TextView textView = (TextView) v.findViewById(R.id.tv_content);

        if (ScreenUtils.isTablet()) {
            float extra = ScreenUtils.getScreenWidth() * 8 / 768f;
            textView.setLineSpacing(extra, 1f);
        }

        textView.setText(item.content);

        TextView button = (TextView) v.findViewById(R.id.button);
        button.setText(item.buttonText);
        // Repeats the image's click flow step for step, including the reward-ad unlock.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				ActivityLauncher.DrawSource source = item.reward;
				if (AdManager.isEnabled("picture")) {
					String is_reward = "0";
					if (!picture.isHidden()) {
						EventTracker.getInstance().logTopicEvent("topic-749ci120d", "reward_pic_click", EventTracker.EventScope.LifeTime);
						is_reward = "1";
					}
					EventLogger.logEvent("picture_click",new String[]{"is_reward",is_reward});
				}
				if (source.sourceId == ActivityLauncher.DrawSource.DrawSourceKind.CAROUSEL_BONUS) {
					if (!picture.isShared()) {
						if (AppConfig.Instance.needsRewardAdForBonus()) {

							if (!AdManager.isRewardReady("reward", "bomb")) {
								if (listener != null) {
									listener.onError("300105", "AD is not available, please try again later" );
								}
								return;
							}


							AdManager.showRewardAd((Activity) context, "toolReward", "reward", "bomb", new AdManager.RewardListener() {
								@Override
								public void onResult(boolean isLoad, final boolean isReward) {
									if (isLoad && isReward) {
										List<PictureInfo> pictures = new ArrayList<>();
										pictures.add(picture);
										AppConfig.Instance.setBonusCount(pictures.size() + AppConfig.Instance.getBonusCount());
										PictureManager.getInstance().addPictures(pictures, PictureInfo.UnlockSource.BONUS_REWARD);
										ActivityLauncher.openPictureByType(context, picture, source);
										EventLogger.logBannerClick();
										EventLogger.logClickEvent(picture, source);
									} else {
										if (listener != null) {
											listener.onError("300105", "AD is not available, please try again later" );
										}
									}
								}
							});

							return;
						} else {
							List<PictureInfo> pictures = new ArrayList<>();
							pictures.add(picture);
							AppConfig.Instance.setBonusCount(pictures.size() + AppConfig.Instance.getBonusCount());
							PictureManager.getInstance().addPictures(pictures, PictureInfo.UnlockSource.BONUS_REWARD);
						}
					}
				}
				ActivityLauncher.openPictureByType(context, picture, source);
				EventLogger.logBannerClick();
				EventLogger.logClickEvent(picture, source);

            }
        });

		ImageView ivRewardIcon = (ImageView) v.findViewById(R.id.iv_reward_icon);
		// The reward icon is set only when the ad feature is on; otherwise it keeps the visibility
		// from the layout.
		if (AdManager.isEnabled("picture")) {
			if (picture.isHidden()){
				ivRewardIcon.setVisibility(View.GONE);
			} else {
				ivRewardIcon.setVisibility(View.VISIBLE);
			}
		}

    }

    /**
     * Kept as given, not copied; buildViews walks it in order.
     */
    private List<CategoryItem> items;
    /**
     * Holds views in build order: the first pass of items, then the repeated copies;
     * instantiateItem indexes into this list.
     */
    private List<View> views = new ArrayList<>();
    Context context;
    private LayoutInflater inflater;

    /**
     * Receives a numeric code string and a readable message when a picture cannot be opened.
     */
    public interface ErrorListener {
        void onError(String pid, String msg);
    }
}
