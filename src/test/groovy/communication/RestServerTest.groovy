/*
 * Starts one REST server on the sample configuration and checks its answers to ping, XML, JSON and
 * form requests, malformed input, map-loading control, and a bank refund on a partial bank
 * payment. Each evaluation names the store and terminal in the message and reads the promotions
 * out of the optional element.
 */
package communication

import org.junit.BeforeClass
import org.junit.Test

import static communication.ServerTestSupport.*

class RestServerTest {

    // Four items: D1, B1 and F1 belong to sample promotions, while X9 belongs to none.
    static final String SALE = '<message store="1" terminal="1" evaluate="true">' +
            '<item seq="1" code="D1" xprice="100" qty="1"/><item seq="2" code="X9" xprice="50" qty="1"/>' +
            '<item seq="3" code="B1" xprice="20" qty="1"/><item seq="4" code="F1" xprice="10" qty="3"/></message>'

    @BeforeClass
    static void start() {
        // Called once per class, so every test shares this server and its port.
        startRest()
    }

    @Test
    void pingAnswers() {
        assert new XmlSlurper().parseText(get('ping')).@ack == '0'
    }

    @Test
    void sampleMapGivesEachPromotionOnItsSetOnly() {
        def rsp = new XmlSlurper().parseText(get(evaluateUrl(SALE)))
        assert rsp.@ack == '0' && rsp.@mapversion == '1'
        def promos = rsp.optional.promo.collectEntries { [(it.@id.text()): it.benefit] }
        assert promos.keySet() == ['Drinks 10%', 'Bread 5 off', 'Fruit points'] as Set
        // Drinks 10% of the 100 on seq 1 gives 10.00.
        assert promos['Drinks 10%'].apply.item.collect { [it.@seq.text(), it.@value.text()] } == [['1', '10.00']]
        // Bread 5 off gives 5.00 on B1 (seq 3), and its value with taxes is also 5.00.
        assert promos['Bread 5 off'].apply.item.collect { [it.@seq.text(), it.@value.text(), it.@valueWithTaxes.text()] } == [['3', '5.00', '5.00']]
        // F1 with qty 3 totals 6.00 points.
        assert promos['Fruit points'].@totalpoints == '6.00'
        // X9 (seq 2) appears nowhere in the answer.
        assert !rsp.'**'.find { it.name() == 'item' && it.@seq == '2' }
    }

    @Test
    void jsonBodyWithNoItemInASetGetsNoBenefit() {
        // The same request as a JSON body; the answer comes back as JSON because of the content
        // type.
        HttpURLConnection c = call('evaluate', '{"message":{"store":"1","terminal":"2","evaluate":"true",' +
                '"item":[{"seq":"1","code":"X9","xprice":"50","qty":"1"}]}}', ['Content-Type': 'application/json'])
        Map msg = new groovy.json.JsonSlurper().parse(c.inputStream)['message']
        // With no item in any set, the optional key is absent.
        assert msg.ack == '0' && msg.mapversion == '1' && !msg.containsKey('optional')
    }

    @Test
    void formFieldRequestIsEvaluated() {
        // The request is sent as an URL-encoded form field named request, on terminal 3.
        String body = 'request=' + URLEncoder.encode(SALE.replace('terminal="1"', 'terminal="3"'), 'UTF-8')
        def rsp = new XmlSlurper().parseText(call('evaluate', body, ['Content-Type': 'application/x-www-form-urlencoded']).inputStream.text)
        assert rsp.optional.promo.size() == 3
    }

    @Test
    void malformedOrMissingRequestAnswersAnError() {
        // Both a truncated XML message and a missing request give a non-zero ack.
        assert new XmlSlurper().parseText(get(evaluateUrl('<message store="1"'))).@ack != '0'
        assert new XmlSlurper().parseText(get('evaluate')).@ack != '0'
    }

    @Test
    void controlPausesAndResumesMapLoading() {
        get(evaluateUrl('<message store="1" terminal="1" status="control" name="mapreader" action="pause"/>'))
        assert cache.Configuration.mapsLoadPaused
        def rsp = new XmlSlurper().parseText(get(evaluateUrl('<message store="1" terminal="1" status="control" name="mapreader" action="start"/>')))
        assert rsp.@ack == '0' && !cache.Configuration.mapsLoadPaused
        // A control message with no action answers ack 3.
        assert new XmlSlurper().parseText(get(evaluateUrl('<message store="1" terminal="1" status="control" name="mapreader"/>'))).@ack == '3'
    }

    @Test
    void partBankPaymentGetsTheBankRefundOfItsPlan() {
        // The %s placeholder sets the type of payment 1, which pays 60 of the items; payment 2
        // covers the other 90 in cash.
        String sale = '<message store="1" terminal="7" evaluate="true"><item seq="1" code="D1" xprice="100" qty="1"/>' +
                '<item seq="2" code="X9" xprice="50" qty="1"/><payment seq="1" type="%s" amount="60" itemamount="60"/>' +
                '<payment seq="2" type="cash" amount="90"/></message>'
        def refund = new XmlSlurper().parseText(get(evaluateUrl(String.format(sale, 'bank')))).optional.promo.find { it.@id == 'Bank refund' }.benefit
        assert refund.@benefitType == 'BankRefundBenefit' && refund.@tender == 'bank'
        // The refund is 12.00 on item seq 1, tied to tender seq 1.
        assert refund.apply.item.collect { [it.@seq.text(), it.@tenderseq.text(), it.@value.text()] } == [['1', '1', '12.00']]
        // The same split paid with cash gets no bank refund.
        assert !new XmlSlurper().parseText(get(evaluateUrl(String.format(sale, 'cash')))).optional.promo.find { it.@id == 'Bank refund' }
    }
}
