/*
 * Wraps one response object of type e, as handed over by the adapter, as an AcbNativeAd so the
 * shared ad framework can read its text and image fields and track clicks. Each getter reads
 * straight from that response. registerViews gives every listed click view one shared listener,
 * which passes the click to the response and then to the framework.
 */
package net.vallara.ads.adadapter.BaiducnNativeAdapter;

import android.view.View;

import com.baidu.a.a.e;

import java.util.List;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AcbNativeAd;

public final class BaiducnNativeAd  extends AcbNativeAd {

    /** The baidu native response. */
    private e response;

    public BaiducnNativeAd(AdItem adItem, e response) {
        super(adItem);
        this.response = response;
    }

    @Override
    public final String getTitle() {
        return response.b();
    }


    @Override
    public final void registerViews(View adview, List<View> clickViews) {
        // The whole ad view goes to response.a before any listener is set, but clicks are only
        // captured on the views in clickViews, so adview itself reports clicks only if it is also
        // in that list.
        response.a(adview);
        View.OnClickListener clickListener =  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The response is told about the clicked view first, and only then is the
                // framework's notifyClicked raised, once per click on any registered view.
                response.b(view);
                BaiducnNativeAd.this.notifyClicked();
            }
        };

        for (View v : clickViews) {
            v.setOnClickListener(clickListener);
        }
    }

    @Override
    public final String getBody() {
        return response.a();
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    @Override
    public final String getIconUrl() {
        return response.d();
    }

    @Override
    public final String getImageUrl() {
        return response.c();
    }

    @Override
    public final String getCallToAction() {
        return response.e() ? "" : "";
    }

    @Override
    public final void doRelease() {
    }

    @Override
    public final String getPackageName() {
        return response.f();
    }
}
