/*
 * Tests StockReader against a stock.txt written in a temporary folder that is set as
 * Configuration.stockDirectory. codes() runs checkStock and lists the cached items by key. write()
 * sets both the text and the modification time, because the tests show the file is reread only
 * when that time changes.
 */
package stock

import cache.CacheDataManager
import cache.Configuration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals

/** StockReader keeps CacheDataManager.stockItems in step with stock.txt; codes are stored lowercased, as Item does. */
class StockReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder()
    String oldDir
    File stockFile

    @Before
    void setUp() {
        oldDir = Configuration.stockDirectory
        Configuration.stockDirectory = tmp.root.path
        stockFile = new File(tmp.root, 'stock.txt')
        // -1 matches no real file time, so the first checkStock of each test reads the file.
        StockReader.instance.lastModified = -1
        CacheDataManager.stockItems.items.clear()
    }

    @After
    void tearDown() {
        Configuration.stockDirectory = oldDir
        CacheDataManager.stockItems.items.clear()
    }

    List<String> codes() {
        StockReader.instance.checkStock()
        // Keys are 1-based line positions, so D1, B1 and F1 give 1:d1, 2:b1 and 3:f1.
        CacheDataManager.stockItems.items.sort().collect { k, v -> "$k:$v.code".toString() }
    }

    void write(String text, long mtime) {
        stockFile.text = text
        stockFile.lastModified = mtime
    }

    @Test
    void followsStockFile() {
        // An explicit time a minute back lets the test write new content with an equal or a later
        // time.
        long t = System.currentTimeMillis() - 60000
        write('D1\nB1\nF1\n', t)
        assertEquals(['1:d1', '2:b1', '3:f1'], codes())
        write('D2\nF2\n', t)
        // The content changed but the time did not, so the old items stay.
        assertEquals('same modification time is not reread', ['1:d1', '2:b1', '3:f1'], codes())
        write('D2\nF2\n', t + 2000)
        assertEquals(['1:d2', '2:f2'], codes())
        stockFile.delete()
        // Deleting the file empties the items.
        assertEquals([], codes())
    }

    @Test
    void missingStockDirectoryKeepsItems() {
        write('D1\n', System.currentTimeMillis())
        codes()
        // A directory that does not exist leaves the items read earlier.
        Configuration.stockDirectory = new File(tmp.root, 'none').path
        assertEquals(['1:d1'], codes())
    }

    @Test
    void shippedSampleIsReadFromConfiguredDirectory() {
        // Relative to the working directory, so it reads the sample shipped in conf/stock.
        Configuration.stockDirectory = 'conf/stock'
        assertEquals(['1:d1', '2:d2', '3:b1', '4:f1'], codes())
    }
}
