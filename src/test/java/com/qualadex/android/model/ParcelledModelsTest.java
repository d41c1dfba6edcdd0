/*
 * Checks models as they pass through Android parcels and bundles under Robolectric, which supplies
 * working Parcel and Bundle classes on the JVM. A bookmark state written to a Parcel and read back
 * through its CREATOR must keep its ids and types. Bundles holding any of ten models parsed from a
 * small JSON object must report no file descriptors. Two catalog pages with the same id but
 * different section titles must be equal and hash alike.
 */
package com.qualadex.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualadex.android.AssetFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Models as they travel in an intent's extras or a saved state.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelledModelsTest {

    @Test
    public void aBookmarkComesBackFromAParcelWhole() {
        Parcel parcel = Parcel.obtain();
        new BookmarkState(600, "Topic", 301, "Category", false).writeToParcel(parcel, 0);
        // Writing leaves the position after the last value, so it is rewound to zero; without this
        // the CREATOR would read past the written data.
        parcel.setDataPosition(0);
        BookmarkState bookmark = BookmarkState.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool as soon as the bookmark has been read out; the
        // assertions use only the new object.
        parcel.recycle();
        assertEquals(600, bookmark.getBookmarkableId());
        assertEquals("Topic", bookmark.getBookmarkableType());
        assertEquals(301, bookmark.getContextId());
        assertEquals("Category", bookmark.getContextType());
    }

    @Test
    public void extrasHoldingAModelClaimNoFileDescriptorsWhateverItsHash() {
        // Ids one apart: the hashes of each pair differ in their lowest bit
        for (Class<?> model : List.of(BookmarkState.class, CardAsset.class, CardConfig.class, CatalogPageAsset.class,
                CatalogPageCatalogSectionAsset.class, CatalogPageMarqueeAsset.class, CatalogPageReviewAsset.class,
                ChecklistAsset.class, ChecklistItemAsset.class, ChecklistState.class)) {
            for (int id = 1; id <= 2; id++) {
                Bundle extras = new Bundle();
                // Quotes are swapped so the JSON can be written inline. For id 2 this yields
                // {"id":2,"resource_id":2,"checklist_id":2,"bookmarkable_id":2}, giving a value to
                // whichever id key a model reads. The cast assumes every listed model is
                // Parcelable.
                extras.putParcelable("asset", (Parcelable) AssetFactory.createAssetFromResponse(model,
                        ("{'id':" + id + ",'resource_id':" + id + ",'checklist_id':" + id + ",'bookmarkable_id':" + id + "}").replace('\'', '"')));
                // The model's simple name is the failure message, so a failing run names the
                // class.
                assertFalse(model.getSimpleName(), extras.hasFileDescriptors());
            }
        }
    }

    @Test
    public void aCatalogPageUnderAnotherSectionTitleIsTheSamePage() {
        CatalogPageAsset featured = new CatalogPageAsset(3);
        featured.setSectionTitle("Featured");
        CatalogPageAsset more = new CatalogPageAsset(3);
        more.setSectionTitle("More courses");
        assertEquals(featured, more);
        // Equal objects must hash alike for hash-based collections, so the hash is checked as well
        // as equals.
        assertEquals(featured.hashCode(), more.hashCode());
    }
}
