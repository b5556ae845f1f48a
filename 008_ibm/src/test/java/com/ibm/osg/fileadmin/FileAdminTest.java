/*
 * Drives the /fileadmin servlet over HTTP after starting an HttpService bundle and the 008_ibm
 * bundle inside an SMFHarness framework on a free port. Each test gets a new framework and a
 * temporary directory holding a.txt with five bytes; launch creates both and shutdown removes
 * them, so tests don't see each other's files. Requests go through open, post and write, and write
 * forces the response with getResponseCode before any header is checked. read decodes replies as
 * UTF-8. The servlet path is "/fileadmin" followed by an absolute file system path.
 */
package com.ibm.osg.fileadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.harness.SMFHarness;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The /fileadmin servlet in SMF on the HttpService stand-in. */
public class FileAdminTest {
    private SMFHarness smf;
    /**
     * Scheme, host and port prefix that open puts before every request path.
     */
    private String base;
    /**
     * Kept canonical so that the paths the servlet prints match the ones the test builds from it.
     */
    private File dir;

    @Before
    public void launch() throws Exception {
        // The port goes into the launch properties so that the HttpService bundle listens on it.
        int port = SMFHarness.freePort();
        Properties props = new Properties();
        props.put("org.osgi.service.http.port", String.valueOf(port));
        smf = SMFHarness.launch(props);
        smf.start("stubs/httpservice");
        smf.start("008_ibm");
        base = "http://localhost:" + port;
        dir = Files.createTempDirectory("fileadmin").toFile().getCanonicalFile();
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
    }

    @After
    public void shutdown() {
        smf.shutdown();
        // Deletes entries one level deep; the folders the tests create inside dir are empty, so
        // File.delete removes them as well and dir.delete can succeed.
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    /** Listing, download, missing file, the root and the images. */
    @Test
    public void listsAndDownloads() throws Exception {
        HttpURLConnection c = open("/fileadmin" + dir.getPath());
        String page = read(c);
        assertEquals(200, c.getResponseCode());
        assertTrue(page, page.contains("Directory: " + dir.getPath()));
        // The row gives the name, the kind and the size of "hello", five bytes.
        assertTrue(page, page.contains(">a.txt</a></td><td>File</td><td>5</td>"));
        // Each row carries a Delete form whose hidden filename field holds the full path.
        assertTrue(page, page.contains("value=\"Delete\"><input type=\"hidden\" name=\"filename\" value=\"" + dir.getPath() + "/a.txt\""));
        // The ../ link points at the parent directory's servlet path.
        assertTrue(page, page.contains("href=\"/fileadmin" + dir.getParent() + "\"> ../</a>"));

        assertEquals("hello", read(open("/fileadmin" + dir.getPath() + "/a.txt")));
        assertEquals(404, open("/fileadmin" + dir.getPath() + "/none").getResponseCode());

        // the main page link
        page = read(open("/fileadmin/"));
        // The root listing shows "/" as the directory and links its subfolders under /fileadmin,
        // for example /tmp.
        assertTrue(page, page.contains("Directory: /</h3>") && page.contains("href=\"/fileadmin/tmp\">tmp/</a>"));
        // The status query parameter is echoed on the page with its markup escaped.
        assertTrue(read(open("/fileadmin?status=%3Cok%3E")).contains("Status: &lt;ok&gt;"));

        // Images are served under the separate /fileadmin_ alias, with their content type.
        c = open("/fileadmin_/images/banner.gif");
        assertEquals(200, c.getResponseCode());
        assertEquals("image/gif", c.getContentType());
    }

    /** A name with markup is shown as text, in the listing and in the heading. */
    @Test
    public void showsMarkupInNamesAsText() throws Exception {
        File odd = new File(dir, "<i>");
        assertTrue(odd.mkdir());
        String page = read(open("/fileadmin" + dir.getPath()));
        // The folder named <i> must appear escaped and never as a raw tag.
        assertTrue(page, page.contains(">&lt;i&gt;/</a>") && !page.contains("<i>"));
        // %3Ci%3E is the URL-encoded folder name; the heading for that folder must show it escaped
        // too.
        page = read(open("/fileadmin" + dir.getPath() + "/%3Ci%3E"));
        assertTrue(page, page.contains("Directory: " + dir.getPath() + "/&lt;i&gt;</h3>") && !page.contains("<i>"));
    }

    /** Upload, create a directory, delete, each answered by a Refresh with its status. */
    @Test
    public void uploadsCreatesAndDeletes() throws Exception {
        String uri = "/fileadmin" + dir.getPath();
        HttpURLConnection c = open(uri);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // The part's filename is a Windows path, yet the file is expected as up.txt in dir, so
        // only the name after the last backslash is used. The CRLF before the closing boundary is
        // not stored, as the content check below shows.
        write(c, "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline 1\r\nline 2\r\n--XyZ--\r\n");
        // The Refresh header has delay 0 and points back at the listing, with the status
        // form-encoded: spaces as +, the colon as %3A and slashes as %2F.
        assertEquals("0; URL=http://localhost:" + c.getURL().getPort() + uri + "?status=Upload+successful+for+file%3A+"
                + dir.getPath().replace("/", "%2F") + "%2Fup.txt", c.getHeaderField("Refresh"));
        assertEquals("line 1\r\nline 2", new String(Files.readAllBytes(new File(dir, "up.txt").toPath())));

        c = post(uri, "action=Create+Directory&identity=sub");
        assertTrue(c.getHeaderField("Refresh"), c.getHeaderField("Refresh").contains("status=Successful+mkdir"));
        assertTrue(new File(dir, "sub").isDirectory());
        // Creating the same directory a second time fails, and the failure status names the
        // directory.
        c = post(uri, "action=Create+Directory&identity=sub");
        assertTrue(c.getHeaderField("Refresh"), c.getHeaderField("Refresh").contains("status=FAILURE%3A+unsuccessful+mkdir+of+sub"));

        c = post(uri, "action=Delete&filename=" + dir.getPath() + "/a.txt");
        assertTrue(c.getHeaderField("Refresh"), c.getHeaderField("Refresh").contains("status=Successful+deletion"));
        assertFalse(new File(dir, "a.txt").exists());
        // Deleting a file that is already gone gives a warning status, not a failure.
        c = post(uri, "action=Delete&filename=" + dir.getPath() + "/a.txt");
        assertTrue(c.getHeaderField("Refresh"), c.getHeaderField("Refresh").contains("status=WARNING+file+not+found"));

        // An unknown action gets a plain 200 with no Refresh header.
        c = post(uri, "action=Other");
        assertEquals(200, c.getResponseCode());
        assertEquals(null, c.getHeaderField("Refresh"));
    }

    /**
     * The connection is only set up here; the request goes out on the first call that needs the
     * response.
     */
    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private HttpURLConnection post(String path, String form) throws Exception {
        HttpURLConnection c = open(path);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        write(c, form);
        return c;
    }

    /**
     * The body is written as ISO-8859-1, one byte per char. getResponseCode then sends the request
     * and waits for the reply, so callers can read headers right away.
     */
    private static void write(HttpURLConnection c, String body) throws Exception {
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("ISO-8859-1"));
        out.close();
        c.getResponseCode();
    }

    private static String read(HttpURLConnection c) throws Exception {
        return SMFHarness.read(c.getInputStream(), "UTF-8");
    }
}
