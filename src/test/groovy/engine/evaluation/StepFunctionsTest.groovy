/*
 * Checks the step functions of the evaluation algorithm on a sale of D1, B1 and F1 paid by bank.
 * Each check copies store 1's map to a new store with a rewritten evaluation-algorithm. It then
 * evaluates the sale for that store through one shared REST server, and compares the promotion ids
 * of each option that comes back.
 */
package engine.evaluation

import org.junit.BeforeClass
import org.junit.Test

import static communication.ServerTestSupport.*

class StepFunctionsTest {

    static final String SALE = '<message store="1" terminal="1" evaluate="true"><item seq="1" code="D1" xprice="100" qty="1"/>' +
            '<item seq="2" code="B1" xprice="20" qty="1"/><item seq="3" code="F1" xprice="10" qty="3"/>' +
            '<payment seq="1" type="bank" amount="130" itemamount="130"/></message>'
    // Folder of the copied configuration returned by startRest, where the extra maps are written.
    static File dir
    // Counter for the next unused store number, so every rewritten map lives under its own store
    // folder and never collides with the sample stores 1 and 2.
    static int store = 10

    @BeforeClass
    static void start() {
        dir = startRest()
    }

    /** Promotions named in each option of the answer to the sale, for the given store. */
    static List<List<String>> options(String sale, String store) {
        // Only the store attribute of the sale is rewritten; the terminal stays as given.
        def rsp = new XmlSlurper().parseText(get(evaluateUrl(sale.replace('store="1"', "store=\"${store}\""))))
        assert rsp.@ack == '0'
        // Each optional element is one option, given as the list of its promotion ids.
        rsp.optional.collect { it.promo*.@id*.text() }
    }

    /** Options answered by a map of store 1's promotions whose only step is the function over them. */
    static List<List<String>> options(String function, List<String> promotions, String sale = SALE) {
        // Builds a single step whose one function lists each given promotion as a promotion-usage.
        steps("<step><function name=\"${function}\">" + promotions.collect { "<promotion-usage name=\"${it}\"/>" }.join('') + '</function></step>', sale)
    }

    /** Options answered by a map of store 1's promotions with the given steps. */
    static List<List<String>> steps(String steps, String sale = SALE) {
        // Post-increment, so each call takes a store number no earlier call used.
        String s = "${store++}"
        File map = new File(dir, "conf/maps/${s}/1.xml")
        map.parentFile.mkdirs()
        // The (?s) flag lets the dot match newlines, so the whole evaluation-algorithm element of
        // store 1's map is replaced.
        map.text = new File(dir, 'conf/maps/1/1.xml').text.replaceAll(/(?s)<evaluation-algorithm>.*<\/evaluation-algorithm>/, "<evaluation-algorithm>${steps}</evaluation-algorithm>")
        options(sale, s)
    }

    @Test
    void sampleMapOfStore2UsesEveryFunction() {
        // Three options from store 2's sample map, in the order they are answered.
        assert options(SALE, '2') == [['Drinks 10%', 'Fruit points'], ['Bank card 20%', 'Bread 5 off', 'Bank refund'], ['Drinks 10%', 'Bread 5 off']]
        // The same outcome reached by several options is answered once.
        assert options('<message store="1" terminal="2" evaluate="true"><item seq="1" code="D1" xprice="100" qty="1"/></message>', '2') == [['Drinks 10%']]
    }

    @Test
    void allKeepsEveryChildWhileMaxAndMinKeepOne() {
        List<String> drinksAndBread = ['Drinks 10%', 'Bread 5 off']
        assert options('ALL', drinksAndBread) == [drinksAndBread]
        // MAXDISCOUNT keeps Drinks (10.00 on D1) over Bread (5.00).
        assert options('MAXDISCOUNT', drinksAndBread) == [['Drinks 10%']]
        // MINDISCOUNT keeps the smaller discount, Bread 5 off.
        assert options('MINDISCOUNT', drinksAndBread) == [['Bread 5 off']]
        // The points functions compare the points earned: Fruit points gives points, while Drinks
        // gives only a discount.
        assert options('MAXPOINTS', ['Drinks 10%', 'Fruit points']) == [['Fruit points']]
        assert options('MINPOINTS', ['Drinks 10%', 'Fruit points']) == [['Drinks 10%']]
    }

    @Test
    void optionAnswersOneOptionPerChildThatApplies() {
        assert options('OPTION', ['Drinks 10%', 'Bread 5 off']) == [['Drinks 10%'], ['Bread 5 off']]
        // With B1 replaced by X9, Bread 5 off has no item, so only one option remains.
        assert options('OPTION', ['Drinks 10%', 'Bread 5 off'], SALE.replace('code="B1"', 'code="X9"')) == [['Drinks 10%']]
    }

    @Test
    void consumeGivesAnItemToOnePromotionAndCombinedPicksTheBestOrder() {
        List<String> bankFirst = ['Bank card 20%', 'Drinks 10%']
        assert options('ALL', bankFirst) == [bankFirst]
        // Under CONSUME, the first child takes the shared item, so the second gets nothing;
        // reversing the order reverses the winner.
        assert options('CONSUME', bankFirst) == [['Bank card 20%']]
        assert options('CONSUME', bankFirst.reverse()) == [['Drinks 10%']]
        // MAXDISCOUNTCOMBINED tries the orders and keeps the one that ends with only Drinks 10%.
        assert options('MAXDISCOUNTCOMBINED', bankFirst) == [['Drinks 10%']]
    }

    @Test
    void ifNotLeavesTheItemsOfTheConditionPromotionsToLaterSteps() {
        String simple = '<step><function name="SIMPLE"><promotion-usage name="%s"/></function></step>'
        String ifNot = '<step><function name="IFNOT"><promotion-usage name="Drinks 10%"/><promotion-usage name="Bread 5 off"/></function></step>'
        // IFNOT's condition promotions still appear, and the later SIMPLE step for Bank card 20%
        // still applies to their items.
        assert steps(sprintf(simple, 'Drinks 10%') + ifNot + sprintf(simple, 'Bank card 20%')) == [['Drinks 10%', 'Bread 5 off', 'Bank card 20%']]
    }
}
