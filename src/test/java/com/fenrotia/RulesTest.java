/*
 * Checks helpers and request classes directly, with no screen: FileUtils path resolution and
 * formatting, ContentComparator size orders on files parsed from XML, Tools reply parsing, hashing
 * and email checks, SyncRequest error handling, and MediaStreamProxy on a server error. Path tests
 * register SyncTest's MediaProvider under the "media" authority; the request tests reach the local
 * server through signedIn.
 */
package com.fenrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.fenrotia.content.comparator.ContentComparator;
import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.model.FileContent;
import com.fenrotia.request.SyncRequest;
import com.fenrotia.request.base.MediaStreamProxy;
import com.fenrotia.tools.FileUtils;
import com.fenrotia.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

public class RulesTest extends AppTest {

	@Test
	public void pathsOfFileAndMediaStoreUris() {
		Context app = RuntimeEnvironment.getApplication();
		// MediaProvider's lists are static and shared with other tests, so they are cleared before
		// one image row is added and the provider is registered.
		SyncTest.MediaProvider.images.clear();
		SyncTest.MediaProvider.videos.clear();
		SyncTest.MediaProvider.images.add(new String[] { "/DCIM/Cam/a.jpg", "5", "Cam" });
		Robolectric.setupContentProvider(SyncTest.MediaProvider.class, "media");
		assertEquals("/DCIM/Cam/b.jpg", FileUtils.getPath(app, Uri.parse("file:///DCIM/Cam/b.jpg")));
		// A media URI with id 1 resolves to the first image row.
		assertEquals("/DCIM/Cam/a.jpg", FileUtils.getPath(app, Uri.parse("content://media/external/images/media/1")));
		SyncTest.MediaProvider.images.add(new String[] { "/DCIM/Cam/c.jpg", "5", "Cam" });
		// %3A is an encoded colon, so the document id "image:2" resolves to the second image row.
		assertEquals("/DCIM/Cam/c.jpg", FileUtils.getPath(app, Uri.parse("content://com.android.providers.media.documents/document/image%3A2")));
		// No video rows exist, so the video document gives null.
		assertNull(FileUtils.getPath(app, Uri.parse("content://com.android.providers.media.documents/document/video%3A2")));
		assertNull(FileUtils.getPath(app, Uri.parse("content://com.android.externalstorage.documents/document/1A2B-3C4D%3Aa.jpg")));
		assertNull(FileUtils.getPath(app, Uri.parse("content://nobody.here/1")));
		// External storage documents, an unknown authority and an http URI all give null.
		assertNull(FileUtils.getPath(app, Uri.parse("http://127.0.0.1/a.jpg")));
	}

	@Test
	public void readableSizesAndExtensions() {
		assertEquals("0 B", FileUtils.getReadableFileSize(0));
		// 1023 stays in bytes with a grouping comma; 1536 / 1024 = 1.5 KB; 5 << 30 is 5 × 1024³
		// bytes, so "5 GB".
		assertEquals("1,023 B", FileUtils.getReadableFileSize(1023));
		assertEquals("1.5 KB", FileUtils.getReadableFileSize(1536));
		assertEquals("5 GB", FileUtils.getReadableFileSize(5L << 30));
		// Only the text after the last dot counts; a name with no dot gives an empty string.
		assertEquals("gz", FileUtils.getExtension("a.tar.gz"));
		assertEquals("", FileUtils.getExtension("README"));
	}

	static FileContent file(String children) throws Exception {
		// Wraps the children in a <files> root and gives the root's child nodes to FileContent.
		return new FileContent(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<files>" + children + "</files>").getBytes())).getDocumentElement().getChildNodes());
	}

	@Test
	public void sizeOrdersTakeAFileListedWithoutSizeAsEmpty() throws Exception {
		List<AbstractContent> files = new ArrayList<AbstractContent>();
		files.add(file("<name>b</name><size>5</size>"));
		files.add(file("<name>a</name>"));
		// Order 4 puts "a", which has no size, before "b" at 5, so a missing size counts as empty;
		// order 5 reverses this.
		Collections.sort(files, new ContentComparator(4));
		assertEquals("a", files.get(0).getName());
		Collections.sort(files, new ContentComparator(5));
		assertEquals("b", files.get(0).getName());
	}

	@Test
	public void repliesHashesAndEmails() throws Exception {
		Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<r><id>4</id></r>".getBytes()));
		// A reply without a status element, or no reply at all, gives null.
		assertNull(Tools.getStatus(reply));
		assertNull(Tools.getStatus(null));
		File file = new File(external(), "abc.txt");
		Files.write(file.toPath(), "abc".getBytes());
		// The expected value is the hex MD5 of the three bytes "abc" written just above.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Tools.md5FromFile(file.getPath()));
		assertTrue(Tools.isValidEmail("ann@example.org"));
		assertFalse(Tools.isValidEmail("ann@"));
	}

	@Test
	public void refusedLoginGivesNullAndServerErrorsThrow() throws Exception {
		// A refused login gives null instead of throwing.
		assertNull(new SyncRequest(signedIn("wrong")).getContentById("0"));
		SyncRequest request = new SyncRequest(signedIn(PASSWORD));
		// A valid login with an unknown id throws IOException.
		assertThrows(IOException.class, () -> request.getContentById("999"));
	}

	@Test
	public void proxyPassesOnServerErrorsAndCachesNothing() throws Exception {
		MediaStreamProxy proxy = new MediaStreamProxy(signedIn(PASSWORD));
		proxy.init();
		proxy.start();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getPort()).openConnection();
		// TO_CACHE names the cache file and REMOTE_ADDR the upstream URL, here for id 9, which the
		// server does not hold.
		connection.setRequestProperty("TO_CACHE", "9_1");
		connection.setRequestProperty("REMOTE_ADDR", url() + Configuration.FILES_GET + "?file_id=9");
		// The server's 404 comes back through the proxy, and no cache file is left.
		assertEquals(404, connection.getResponseCode());
		assertFalse(new File(external() + Configuration.SD_CARD_PATH_MUSIC + "9_1").exists());
		proxy.stop();
	}
}
