/*
 * Builds a store-3 map from store 1's map, renaming the 'Drinks 10%' promotion and adding
 * prorateBCP=true to it, then evaluates a ticket with drinks D1 (100) and D2 (50).
 */
package engine.promotion

import org.junit.Test

import static communication.ServerTestSupport.*

class ModularPromotionTest {

    @Test
    void proratedDiscountIsSpreadOverTheConditionParticipants() {
        File dir = startRest()
        File map = new File(dir, 'conf/maps/3/1.xml')
        map.parentFile.mkdirs()
        map.text = new File(dir, 'conf/maps/1/1.xml').text.replace('Drinks 10%', 'Drinks prorated')
                .replace('<parameter key="percentage" value="10"/>', '<parameter key="percentage" value="10"/><parameter key="prorateBCP" value="true"/>')
        def rsp = new XmlSlurper().parseText(get(evaluateUrl('<message store="3" terminal="1" evaluate="true">' +
                '<item seq="1" code="D1" xprice="100" qty="1"/><item seq="2" code="D2" xprice="50" qty="1"/></message>')))
        def benefit = rsp.optional.promo.find { it.@id == 'Drinks prorated' }.benefit
        // Ten percent of 150 is 15.00; prorated by price this gives 100 a share of 10.00 and 50 a
        // share of 5.00.
        assert benefit.@discountAmount == '15.00' && benefit.apply.item*.@value*.text() == ['10.00', '5.00']
    }
}
