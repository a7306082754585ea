/*
 * Hosts PreviewFragment in a full activity. start packs the picture id, the draw source and the OR
 * of the requested option masks into the intent extras. onCreate then hands those extras unchanged
 * to the fragment as its arguments.
 */
package com.norsalix.game.colorfy.activities.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;

public class PreviewActivity extends com.tormerio.app.framework.activity.FrameworkActivity {

    public static void start(Context context, String id, ActivityLauncher.DrawSource source, int... types) {
        Intent intent = new Intent(context, PreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        // Masks are combined bitwise, so passing 8 and 1 stores 9; repeating a mask changes
        // nothing, and passing none stores 0, which shows no buttons.
        int masks = 0;
        for (int mask : types) {
            masks |= mask;
        }
        bundle.putInt("types", masks);
        bundle.putSerializable("source", source);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity);

        if (savedInstanceState == null) {
            PreviewFragment previewFragment = new PreviewFragment();
            Bundle bundle = getIntent().getExtras();
            previewFragment.setArguments(bundle);
            // Added only on first creation; when the activity is recreated the restored
            // fragment is kept.
            getSupportFragmentManager().beginTransaction().add(R.id.fl, previewFragment).commit();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the finishing activity closes with no transition animation.
        overridePendingTransition(0, 0);
    }
}
