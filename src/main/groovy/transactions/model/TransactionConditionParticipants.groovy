/*
 * Pairs a promotion's name, number and code with a TransactionTicket of its participating ticket
 * contents, as one serializable record.
 */
package transactions.model

import groovy.transform.CompileStatic

@CompileStatic
class TransactionConditionParticipants implements Serializable {
    String promotionName = ''
    String promotionNro = ''
    String promotionCode = ''
    TransactionTicket participants

    TransactionConditionParticipants(String promotionName, String promotionNro, String promotionCode, TransactionTicket participants) {
        this.participants = participants
        this.promotionCode = promotionCode
        this.promotionNro = promotionNro
        this.promotionName = promotionName
    }
}
