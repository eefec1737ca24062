package com.alvotra.classlife.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alvotra.classlife.entities.MessageEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.alvotra.classlife.testing.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class DbProviderTest {

    /** The shop and the game categories are read from this cache before the network answers. */
    @Test
    public void requestCacheAddsUpdatesAndRemovesByUrl() {
        DbProvider db = new DbProvider(RuntimeEnvironment.getApplication());
        String url = "http://api.sample.example/api/shop_items";
        assertNull(db.getCachedData(url));

        db.doCacheData(url, "[{\"id\":1}]", true);
        assertEquals("[{\"id\":1}]", db.getCachedData(url));

        db.doCacheData(url, "[{\"id\":2}]", false);
        assertEquals("[{\"id\":2}]", db.getCachedData(url));
        assertNull(db.getCachedData("hm_game_categories"));

        db.removeCacheData(url);
        assertNull(db.getCachedData(url));
    }

    /** A sent photo's body is written back only when it carries the photo tag; other bodies change nothing. */
    @Test
    public void photoBodyUpdateSkipsABodyWithoutTheTag() {
        DbProvider db = new DbProvider(RuntimeEnvironment.getApplication());
        assertFalse(db.updateOnlyBodyOutgoingMessage(new MessageEvent("class:1", 7, "hello")));
    }
}
