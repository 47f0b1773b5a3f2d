/*
 * Tests ZipHelper on files built in a temporary folder. unZipIt must create the folders named by
 * directory entries and return the extracted file. isZipStream must not consume a plain file
 * stream it inspects.
 */
package helpers

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void unZipItCreatesDirectoryEntriesAndTheFilesInThem() {
        File zip = tmp.newFile('map.zip')
        new ZipOutputStream(new FileOutputStream(zip)).withStream { zOut ->
            zOut.putNextEntry(new ZipEntry('maps/'))
            zOut.closeEntry()
            zOut.putNextEntry(new ZipEntry('maps/map.txt'))
            zOut.write('rules'.bytes)
            zOut.closeEntry()
        }
        // The returned file holds the entry's bytes, and the maps folder is created beside the zip
        // in tmp.root.
        assert ZipHelper.unZipIt(zip).text == 'rules'
        assert new File(tmp.root, 'maps').isDirectory()
    }

    @Test
    void isZipStreamLeavesAPlainFileStreamUnread() {
        File f = tmp.newFile('plain.txt')
        // Begins with the four-byte zip local-file-header signature, but the file is not an
        // archive.
        f.text = 'PK\u0003\u0004 and more'
        new FileInputStream(f).withStream { s ->
            try { ZipHelper.isZipStream(s) } catch (IllegalArgumentException ignored) { }
            assert s.text == f.text
        }
        // The same bytes read from memory are reported as a zip.
        assert ZipHelper.isZipStream(new ByteArrayInputStream(f.bytes))
    }
}
