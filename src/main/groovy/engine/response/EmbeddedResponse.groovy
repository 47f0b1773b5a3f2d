/*
 * In-memory response tree filled by ResponseEmbedded: header, options with promos, benefits and
 * applies, suggestions, limit balances, loyalty and prices.
 */
package engine.response

import catalog.Item
import catalog.Ticket

/**
 * Tree built in memory; header starts empty, while loyalty and prices stay null until
 * ResponseEmbedded sets them.
 */
class EmbeddedResponse implements Serializable {
    int ack
    Ticket ticket
    /**
     * Every header value is kept as text, including ack, which the outer class also holds as an
     * int.
     */
    ERHeader header = new ERHeader()
    List<EROption> options = []
    List<ERSuggestion> suggestions = []
    List<Map> limitBalances = []
    ResponseLoyalty loyalty
    ERPriceInfo prices

    static class ERHeader implements Serializable {
        String engine, store, terminal, mapversion, ack, messageId, companyId, channel, transaction, tenderGroupCode
    }
    static class EROption implements Serializable {
        List<ERPromo> promos = []
    }
    static class ERPromo implements Serializable {
        String id, code, nro
        List<ERBenefit> benefits = []
        List<ERConditionParticipants> conditionParticipants = []
    }
    static class ERBenefit implements Serializable {
        Map attributes = [:]
        List<ERApply> applies = []
        /**
         * Untyped list: its element type depends on what ResponseEmbedded puts in it.
         */
        List comboParticipants = []
        List<ERRedeemOption> redeemOptions = []
    }
    static class ERApply implements Serializable {
        /**
         * Holds the figures as strings, unlike the doubles and Integers of BenefitApply.
         */
        String xprice, qty, magnitude, value, valueWithTaxes, seq, minimumApplied, stagger, tenderseq
    }
    static class ERRedeemOption implements Serializable {
        Map option = [:]
    }
    static class ERConditionParticipants implements Serializable {
        String type
        Map attributes = [:]
    }
    static class ERSuggestion implements Serializable {
        String id, descriptor, code, itemSeq, couponSeq, paymentSeq, customerSeq, eventSeq, loyaltycardSeq
    }
    static class ERPriceInfo implements Serializable {
        /**
         * Time of the last price update, sent with the list of items whose prices are reported.
         */
        Date lastUpdate
        List<Item> items = []
    }
}
