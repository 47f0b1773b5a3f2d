/*
 * Checks that a map's validity-after-void is kept through the index. A map that ended ten days ago
 * with one day of validity is marked for removal, both straight away and after storeInDoc and
 * loadFromNode.
 */
package maps

import helpers.XMLWriteHelper
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.w3c.dom.Document

class MapStateTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void retentionDaysOfTheMapSurviveTheIndex() {
        File file = tmp.newFile('1.xml')
        // The end date is ten days back, which is past the one day that validity-after-void
        // allows.
        file.text = "<map start-date=\"01/01/2020 00:00\" end-date=\"${(new Date() - 10).format(MapState.DATE_FORMAT)}\" validity-after-void=\"1\"/>"
        MapState state = new MapState(index: 1, filePath: file.path)
        state.check()
        Document doc = XMLWriteHelper.createDocument()
        state.storeInDoc(doc, XMLWriteHelper.createElement(doc, doc, 'list'))
        MapState reloaded = new MapState()
        // Serialises the index document and reads back the first indexEntry that storeInDoc wrote.
        reloaded.loadFromNode(new XmlSlurper().parseText(XMLWriteHelper.docToString(doc)).indexEntry[0])
        reloaded.check()
        assert state.forRemoval && reloaded.forRemoval
    }
}
