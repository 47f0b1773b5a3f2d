/*
 * Models a coupon catalog entry with an amount, a type stored in lower case, a quantity and an id.
 * It is loaded from a string map and turned back into a response map. The integer selectors AMOUNT
 * and QTY let the same methods read, round or write either number field. Any other selector throws
 * CatalogLoadingException. loadValues lets the superclass load first, then applies only keys with
 * non-empty values, then calls afterLoadValues.
 */
package catalog.base

import cache.Configuration
import catalog.extension.CouponBaseExtension
import exceptions.CatalogLoadingException
import groovy.transform.AutoClone
import groovy.transform.ToString
import helpers.ExceptionHelper

import java.util.logging.Logger

@ToString
@AutoClone
class CouponBase extends CouponBaseExtension implements Serializable, Cloneable {
    double amount = 0
    String type = '-'
    double qty = 1
    String id = '-'

    static final int AMOUNT = 0
    static final int QTY = 1

    private static final transient Logger log = Logger.getLogger('catalog.base.CouponBase')

    void setType(String value){
        this.type=value.toLowerCase()
    }

    void setId(String value) {
        this.id = value
        // The id is copied into the inherited externalId so the two stay equal; assigning the id
        // field directly would skip this.
        this.externalId = this.id
    }

    double getNumericValue(int prop) {
        switch(prop) {
            case AMOUNT:
                return this.amount
            case QTY:
                return this.qty
            default:
                throw new CatalogLoadingException("Coupon - propiedad no vÃ¡lida:${prop}")
        }
    }

    double getNumericValueRounded(int prop) {
        switch(prop) {
            case AMOUNT:
                // Amounts use the decimal rounding rule and quantities the countable one, both
                // defined by Configuration.
                return Configuration.roundDecimal(this.amount)
            case QTY:
                return Configuration.roundCountable(this.qty)
            default:
                throw new CatalogLoadingException("Coupon - propiedad no vÃ¡lida:${prop}")
        }
    }

    /**
     * Rounds a caller-given value by the selected field's rule without changing the coupon.
     */
    double applyNumericValueRound(int prop, double value) {
        switch(prop) {
            case AMOUNT:
                return Configuration.roundDecimal(value)
            case QTY:
                return Configuration.roundCountable(value)
            default:
                throw new CatalogLoadingException("Coupon - propiedad no vÃ¡lida:${prop}")
        }
    }

    void setNumericValue(int prop, double inc) {
        switch(prop) {
            case AMOUNT:
                this.amount = inc
                break
            case QTY:
                this.qty = inc
                break
            default:
                throw new CatalogLoadingException("Coupon - propiedad no vÃ¡lida:${prop}")
        }
    }

    @Override
    void loadValues(Map<String, String> args) {
        super.loadValues(args)
        String amountStr = args['amount']
        // Groovy truth skips null and empty strings, so a missing or blank key keeps the current
        // value; non-numeric text throws NumberFormatException.
        if (amountStr) this.amount = Double.parseDouble(amountStr)
        String typeStr = args['type']
        if (typeStr) this.setType(typeStr)
        String qtyStr = args['qty']
        if (qtyStr) this.qty = Double.parseDouble(qtyStr)
        String idStr = args['id']
        // Going through the setters keeps the lower-casing of type and the externalId copy of id.
        if (idStr) this.setId(idStr)
        afterLoadValues()
    }

    Map buildRespMap() {
        try {
            log.info('coupon.buildXml')
            LinkedHashMap attrs = [amountStr:Configuration.format(this.amount),type:this.type,qty:Configuration.format(this.qty),id:this.id,seq:this.getSequence().toString()]
            // Keys from the superclass map are added last, so they replace same-named keys built
            // above.
            attrs.putAll(super.getValuesAsMap())
            return attrs
        }catch(Exception ex) {
            // Any failure, such as a null sequence, is logged with its stack trace and yields null
            // instead of an exception.
            log.severe("coupon.buildXml: ${ex.message} ${ExceptionHelper.stacktrace(ex)}")
            return null
        }
    }
}
