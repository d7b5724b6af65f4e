/*
 * Checks the pure helpers and the model classes through their public calls, without screens or the
 * server. CsvReader is fed text that has a header line, quoted separators, doubled quotes and a
 * field spanning two lines; UrlUtils is asked to tell addresses from search words, add schemes,
 * pull out hosts and build search URLs; Base64Utils is round-tripped with non-ASCII text. The
 * model checks show that several classes store one value under two names, and that NoteItemBase
 * survives a Parcel round trip.
 */
package com.pribetro.tomatobrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.pribetro.tomatobrowser.model.item.LocalNoteItem;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteStats;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.Base64Utils;
import com.pribetro.tomatobrowser.util.CsvReader;
import com.pribetro.tomatobrowser.util.UrlUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

/** Rules of the CSV, URL and Base64 helpers and of the model's shared fields. */
public class DataRulesTest extends AppTest {

    @Test
    public void csvQuotesDoubledQuotesSkipAndMultiLineField() throws Exception {
        // The arguments are separator ',', quote '"' and 1 line to skip, so "title line" is never
        // returned.
        CsvReader r = new CsvReader(new StringReader(
                "title line\n1,\"a,b\",\"x\"\"y\"\n2,\"line1\nline2\",z\n,\n"), ',', '"', 1);
        assertArrayEquals(new String[] {"1", "a,b", "x\"y"}, r.readNext());
        // A quoted field keeps its newline, so one record here spans two text lines.
        assertArrayEquals(new String[] {"2", "line1\nline2", "z"}, r.readNext());
        // ",\n" holds two empty fields, and the reader returns both rather than skipping the line.
        assertArrayEquals(new String[] {"", ""}, r.readNext());
        assertNull(r.readNext());
    }

    @Test
    public void urlsTellAddressesFromSearchWords() {
        // A dot in a word without spaces counts as an address; a lone word or text with a space
        // does not, even if one part looks like a host.
        assertTrue(UrlUtils.looksLikeUrl("example.com/a"));
        assertTrue(UrlUtils.looksLikeUrl(" https://x.org/p?q=1 "));
        assertTrue(UrlUtils.looksLikeUrl("about:blank"));
        assertFalse(UrlUtils.looksLikeUrl("tomato"));
        assertFalse(UrlUtils.looksLikeUrl("tomato example.com"));
        assertEquals("http://example.com", UrlUtils.addHttpScheme(" example.com "));
        assertEquals("https://x.org/", UrlUtils.addHttpScheme("https://x.org/"));
        assertEquals("example.com", UrlUtils.extractHost("example.com/a?b"));
        // The host comes back without scheme, user info, port, path or fragment, and null gives
        // "".
        assertEquals("host.org", UrlUtils.extractHost("http://user:pw@host.org:8080/p#f"));
        assertEquals("", UrlUtils.extractHost(null));
    }

    @Test
    public void searchUrlFromStoredEngineOrBaidu() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With no GeneralSearchUrl stored, the Baidu URL is used, the words are trimmed and the
        // inner space becomes "+".
        assertEquals("http://www.baidu.com/s?wd=a+b", UrlUtils.buildSearchUrl(ctx, " a b "));
        PreferenceHelper.putString(ctx, "GeneralSearchUrl", "http://s.example/?q=%s&l=1");
        // The stored pattern's %s takes the URL-encoded words: "&" becomes %26 and "ü" its UTF-8
        // bytes %C3%BC.
        assertEquals("http://s.example/?q=tomato+%26+%C3%BC&l=1", UrlUtils.buildSearchUrl(ctx, "tomato & ü"));
    }

    @Test
    public void base64RoundTripsUnicode() throws Exception {
        assertEquals("d3d3LmV4YW1wbGUuY29t", Base64Utils.encodeBase64("www.example.com"));
        String text = "番茄 tomato é";
        assertEquals(text, Base64Utils.decodeBase64(Base64Utils.encodeBase64(text)));
    }

    @Test
    public void modelSharedFieldsAndParcel() {
        NoteStats row = new NoteStats();
        row.setTitle("a.apk");
        row.setFilePath("/sd/a.apk");
        row.setStatus(8);
        row.setMimeType("application/vnd.android.package-archive");
        // NoteStats keeps title, file path, status and MIME type in fields it also returns as
        // subtitle, tag, count and note.
        assertEquals("a.apk", row.getSubtitle());
        assertEquals("/sd/a.apk", row.getTag());
        assertEquals(8, row.getCount());
        assertEquals("application/vnd.android.package-archive", row.getNote());

        LocalNoteItem site = new LocalNoteItem();
        site.setLogoUrl("http://logo/");
        site.setChecked(true);
        site.setLink("http://site/");
        // LocalNoteItem likewise returns the logo URL as nickname, the checked flag as favorite
        // and the link as url.
        assertEquals("http://logo/", site.getNickname());
        assertTrue(site.getFavorite());
        assertEquals("http://site/", site.getUrl());

        NoteItemBase note = new NoteItemBase();
        note.setTitle("7");
        note.setAuthor("text");
        note.setUpdatedTime(1700000000000L);
        note.setType(NoteType.SELF_EDIT);
        note.setViewType(2);
        Parcel p = Parcel.obtain();
        note.writeToParcel(p, 0);
        p.setDataPosition(0);
        NoteItemBase back = NoteItemBase.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals("7", back.getTitle());
        assertEquals("text", back.getAuthor());
        // The updated time comes back from the Parcel as the tags string, its digits unchanged.
        assertEquals("1700000000000", back.getTags());
        assertEquals(NoteType.SELF_EDIT, back.getType());
        assertEquals(2, back.getViewType());

        // fromValue maps 1 to SELF_EDIT and 2 to FETCHED.
        assertEquals(NoteType.SELF_EDIT, NoteType.fromValue(1));
        assertEquals(NoteType.FETCHED, NoteType.fromValue(2));
    }
}
