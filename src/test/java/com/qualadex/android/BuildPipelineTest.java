package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void appAndLibraryResourcesResolve() {
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals("com.qualadex.fnp", context.getPackageName());
        assertEquals("Qualadex", context.getString(R.string.app_name));

        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        FrameLayout root = new FrameLayout(themed);
        LayoutInflater.from(themed).inflate(com.google.android.material.R.layout.design_bottom_navigation_item, root, true);
        assertNotNull(root.findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view));
    }
}
