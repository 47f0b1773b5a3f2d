/*
 * Checks that FileHelper.createDirectory makes the named folder as a direct child of the given
 * parent path.
 */
package helpers

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void createDirectoryNestsTheFolderInsideTheParent() {
        File dir = FileHelper.createDirectory(tmp.root.path, 'logs')
        assert dir.isDirectory() && dir.parentFile == tmp.root
    }
}
