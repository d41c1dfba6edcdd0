package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SeedStore;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogPageCatalogSectionAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {

    @Test
    public void showsTheCatalogSectionsWithTheirPages() throws Exception {
        Analytics.initialize((Application) ApplicationProvider.getApplicationContext());
        SeedStore.signIn();
        SeedStore.download(PurchaseOrderTypeAsset.class, PurchaseOrderAsset.class, PurchaseReceiptAsset.class, AttachmentAsset.class,
                CatalogSectionAsset.class, CatalogPageAsset.class, CatalogPageCatalogSectionAsset.class);

        NavigationItemAsset catalog = new NavigationItemAsset();
        catalog.setNavigationDestination("catalog");
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ViewActivity.class)
                .putExtra(BaseActivity.KEY_INTENT_EXTRA, FragmentFactory.buildIntentBundle(catalog, null));
        ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        for (int i = 0; i < 20 && activity.findViewById(R.id.recycler_view).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TextView title = recyclerView.getChildAt(i).findViewById(R.id.title);
            TextView status = recyclerView.getChildAt(i).findViewById(R.id.status);
            rows.add(title.getText() + (status != null ? " | " + status.getText() : ""));
        }
        assertEquals(List.of("Add-ons", "Medication safety pack | Add to plan", "More time", "One more month | Extend"), rows);
    }
}
