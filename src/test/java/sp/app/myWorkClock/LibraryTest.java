/*
 * Tests library support code outside the time-clock screens. It covers the user-agent string that
 * UserAgentRegistrar builds from a container's LibraryVersion set, the read-only live view of the
 * global registrar, how DataCollectionConfig chooses between a stored preference and manifest
 * metadata, and what LinkPreference does when clicked with no link, an openable link or one no
 * activity can handle.
 */
package sp.app.myWorkClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.component.ComponentContainer;
import app.datacollection.DataCollectionConfig;
import app.license.LinkPreference;
import app.options.Options;
import app.useragent.GlobalLibraryVersionRegistrar;
import app.useragent.LibraryVersion;
import app.useragent.SimpleLibraryVersion;
import app.useragent.UserAgentPublisher;
import app.useragent.UserAgentRegistrar;

public class LibraryTest extends AppTest {

    /**
     * A minimal container that answers LibraryVersion lookups with the given set and any other
     * type with an empty set. The unchecked cast holds because the set is only returned when T is
     * LibraryVersion.
     */
    private static ComponentContainer holding(Set<LibraryVersion> versions) {
        return new ComponentContainer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Set<T> get(Class<T> type) {
                return type == LibraryVersion.class ? (Set<T>) versions : Collections.emptySet();
            }
        };
    }

    @Test
    public void userAgentJoinsTheContainersLibraryVersions() {
        // A LinkedHashSet keeps insertion order, so the joined string is predictable:
        // "name/version" pairs separated by single spaces.
        Set<LibraryVersion> versions = new LinkedHashSet<>();
        versions.add(new SimpleLibraryVersion("a", "1.0"));
        versions.add(new SimpleLibraryVersion("b", "2.1"));
        UserAgentPublisher publisher = (UserAgentPublisher) UserAgentRegistrar.INSTANCE.create(holding(versions));
        assertEquals("a/1.0 b/2.1", publisher.userAgent);
        assertSame(GlobalLibraryVersionRegistrar.getInstance(), publisher.libraryVersionRegistrar);

        // Clearing the set after creation leaves the string unchanged, so the user agent is built
        // once, when create is called. An empty set yields an empty string.
        versions.clear();
        assertEquals("a/1.0 b/2.1", publisher.userAgent);
        assertEquals("", ((UserAgentPublisher) UserAgentRegistrar.INSTANCE.create(holding(versions))).userAgent);
    }

    @Test
    public void registeredVersionsAreSeenThroughAReadOnlyView() {
        GlobalLibraryVersionRegistrar registrar = GlobalLibraryVersionRegistrar.getInstance();
        Set<LibraryVersion> view = registrar.getLibraryVersions();
        SimpleLibraryVersion version = new SimpleLibraryVersion("c", "3");
        // Adding to the backing set shows up in the view, but adding through the view throws. The
        // entry is removed again because the registrar is one shared instance.
        registrar.libraryVersions.add(version);
        assertTrue(view.contains(version));
        assertThrows(UnsupportedOperationException.class, () -> view.add(version));
        registrar.libraryVersions.remove(version);
    }

    @Test
    public void storedDataCollectionPreferenceWinsOverTheManifest() throws Exception {
        // Nothing is set, so collection defaults to on. Manifest metadata set to false turns it
        // off. A value stored in the preferences file for name "x" overrides the metadata. Name
        // "y" has no stored value, so the metadata still applies.
        assertTrue(new DataCollectionConfig(app, "x", new Options()).dataCollectionEnabled.get());

        Bundle metaData = new Bundle();
        metaData.putBoolean("firebase_data_collection_default_enabled", false);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertFalse(new DataCollectionConfig(app, "x", new Options()).dataCollectionEnabled.get());

        app.getSharedPreferences("com.google.firebase.common.prefs:x", 0).edit()
                .putBoolean("firebase_data_collection_default_enabled", true).commit();
        assertTrue(new DataCollectionConfig(app, "x", new Options()).dataCollectionEnabled.get());
        assertFalse(new DataCollectionConfig(app, "y", new Options()).dataCollectionEnabled.get());
    }

    @Test
    public void linkPreferenceOpensItsLinkOrSaysWhyNot() {
        Activity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        LinkPreference preference = new LinkPreference(activity);
        // Clicking with no link set throws rather than returning false.
        RuntimeException noLink = assertThrows(RuntimeException.class,
                () -> preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        assertEquals("No link to follow", noLink.getMessage());

        preference.setLink("http://example.org/terms");
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.org/terms"), opened.getData());

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves. The
        // market link therefore cannot open: a toast is shown and nothing is started, yet the
        // click still reports it was handled.
        shadowOf(app).checkActivities(true);
        preference.setLink("market://details?id=nothing");
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
