/*
 * Connects a media browser to the app and checks the stations the service offers under the root
 * and through search. Browsing should list stations 1, 2 and 3 in that order, each playable, with
 * a title, a stream URI and a loaded icon; searching for "Radio" should return the same ids.
 */
package com.elravio.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import com.elravio.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Android Auto browses and searches the stations of brand 9 of the radio API. */
public class StationsTest extends AppTest {

  @Test
  public void browsesEachStationWithAStreamUrl() {
    // The root "/" lists the stations directly, with no folders in between.
    List<MediaItem> items = children(connectedBrowser(app), "/");

    assertEquals(List.of("1", "2", "3"), ids(items));
    MediaDescriptionCompat first = items.get(0).getDescription();
    assertTrue(items.get(0).isPlayable());
    assertEquals("Radio Jeden", first.getTitle().toString());
    assertEquals(streamUrl("1"), first.getMediaUri().toString());
    // A non-null bitmap shows that the cover was fetched before the item was delivered.
    assertNotNull(first.getIconBitmap());
    // Station 3's playlist can't be fetched: it keeps the stream URL its JSON gave.
    assertEquals(streamUrl("3"), items.get(2).getDescription().getMediaUri().toString());
  }

  @Test
  public void searchFindsTheSameStations() {
    AtomicReference<List<MediaItem>> found = new AtomicReference<>();
    connectedBrowser(app).search("Radio", null, new MediaBrowserCompat.SearchCallback() {
      @Override
      public void onSearchResult(String query, Bundle extras, List<MediaItem> items) {
        found.set(items);
      }
    });
    // Search results arrive through the callback asynchronously, so the test waits for them.
    idleUntil("search result", () -> found.get() != null);

    // Search returns the same ids in the same order as browsing.
    assertEquals(List.of("1", "2", "3"), ids(found.get()));
  }

  private static List<String> ids(List<MediaItem> items) {
    List<String> ids = new ArrayList<>();
    for (MediaItem item : items) {
      ids.add(item.getMediaId());
    }
    return ids;
  }
}
