/*
 * Holds an external benefit's catalog values and turns them into a response map. loadValues reads
 * string arguments, lowercasing type, id and benefitType, and expands seqItem into a map from item
 * sequence to quantity. It then resolves an ExternalBenefitType from benefitType. getItemOfBenefit
 * uses that map to choose items and cap their quantities.
 */
package catalog.base

import cache.Configuration

import catalog.Benefit
import catalog.CatalogBase
import catalog.Item

import engine.benefit.externalBenefitType.ExternalBenefitType

import groovy.transform.AutoClone
import groovy.transform.ToString

import helpers.ExceptionHelper

import java.util.logging.Level
import java.util.logging.Logger

@ToString
@AutoClone
class ExternalBenefitBase extends CatalogBase implements Serializable, Cloneable {
    double amount = 0
    String id = "-"
    String type = "-"
    String benefitType
    Map<Integer, Integer> seqItems = [:]
    String seqItem

    void setType(String type) {
        this.type = type.toLowerCase()
    }

    void setId(String id) {
        this.id = id.toLowerCase()
        // keep the inherited external id in step with the benefit id
        this.externalId = this.id
    }

    /**
     * The numeric-value accessors ignore the property index: both getters return 1, rounding
     * returns the value unchanged, and the setter does nothing.
     */
    double getNumericValue( int prop){
        return 1
    }

    double getNumericValueRounded( int prop){
        return 1
    }

    double applyNumericValueRound( int prop, double value){
        return value
    }

    void setNumericValue( int prop, double inc){}

    ExternalBenefitType externalBenefitType

    static final int AMOUNT = 0

    private static final transient Logger log = Logger.getLogger("catalog.base.ExternalBenefitBase")

    @Override
    void loadValues(Map<String, String> args) {
        if (args.containsKey('type'))
            // setType lowercases again, so the value is stored lowercase either way; a missing key
            // leaves the default "-".
            setType(((String) args.type).toLowerCase())
        if (args.containsKey('id'))
            setId(args.id)
        if (args.containsKey('amount'))
            amount = Double.parseDouble(args.amount)
        if (args.containsKey('benefitType'))
            setBenefitType(((String) args.benefitType).toLowerCase())
        if (args.containsKey('seqItem')){
            this.seqItem = args.seqItem
            addItemSeqs()
        }
        // Runs even when no benefitType was supplied, so the type lookup may receive null.
        afterLoadValues()
    }

    @Override
    void afterLoadValues() {
        this.externalBenefitType = ExternalBenefitType.getExternalBenefitType(this.benefitType, this as Benefit)
    }

    Map buildRespMap() {
        try {
            log.info("ExternalBanefit.buildXml")

            LinkedHashMap attrs = ['type' : type
                         ,'id': id
                         ,'amount': Configuration.format(amount)
                         ,'seq': this.getSequence().toString()
                         ,'benefitIType' : benefitType
                         ,'seqItem' : seqItem]

            return attrs

        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("ExternalBanefit.buildXml: ${ex.getMessage()} ${ExceptionHelper.stacktrace(ex)}")
            }
            // Any failure while building the map is logged and reported to the caller as null
            // rather than thrown.
            return null
        }
    }

    // parses "seq" or "seq=qty" entries separated by commas; a bare seq means a quantity of 1
    void addItemSeqs(){
        // For example, "3,5=2" adds {3:1, 5:2}; a repeated sequence keeps its last quantity, and
        // entries accumulate across calls because the map is never cleared.
        seqItem.split(",").each { String it ->
            def eqIndex = it.indexOf("=")
            if (eqIndex == -1)
                seqItems[Integer.parseInt(it)] = 1
            else
                seqItems[Integer.parseInt(it[0..<eqIndex])] = Integer.parseInt(it[(eqIndex + 1)..-1])
        }
    }

    Map<Item, Double> getItemOfBenefit(Collection<Item> items){
        def map = [:]
        items.each{
            // An empty map means the benefit applies to every item at its full quantity.
            if (seqItems.containsKey(((Item) it).sequence) || seqItems.isEmpty() ){
                double qty = ((Item) it).getQty()

                if (seqItems.isEmpty()){
                    map[it] = qty
                }
                else
                    map[it] = Math.min(qty, seqItems[((Item) it).sequence] as Double)

            }
        }
        return map
    }
}
