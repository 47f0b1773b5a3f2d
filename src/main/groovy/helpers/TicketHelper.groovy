/*
 * Static helpers for tickets. They carve portions of a ticket's catalog entries out into a second
 * ticket, set a floor on benefit amounts, combine tickets, and read or consume customer and
 * loyalty card data. The three buildSubTicket variants share one pattern. Each takes entries from
 * a caller-supplied collection in order and moves whole entries, or split quantities, from the
 * source ticket's catalog map into the clone ticket's map. Along the way it changes both tickets
 * and the collection itself. The String-keyed overloads fetch the ticket from the CacheDataManager
 * ticket cache and delegate to the Ticket overloads.
 */
package helpers

import cache.CacheDataManager

import catalog.CatalogBase
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket
import catalog.base.ItemBase

import engine.response.BenefitApply

import exceptions.CatalogLoadingException

import java.util.logging.Level
import java.util.logging.Logger

class TicketHelper {

    /**
     * Written into BenefitApply.minimumApplied by applyMinimumToBenefit to mark that the floor was
     * enforced.
     */
    static final String MIN_APPLIED_FLAG="true"
    static final int GROUPSEQBASE = 10000
    private static final transient Logger log = Logger.getLogger("helpers.TicketHelper")

    /**
     * Returns clones of the items whose attribute values add up to at most max. Items are taken
     * whole until one would reach the remaining budget, and that one is cut down to the remainder:
     * max 5 with attribute values 3 and 4 gives clones carrying 3 and 2. Any exception is logged
     * and yields an empty list.
     */
    static Collection<Item> buildPartialBenefitedSet(Collection<Item> items, Double max, Integer attribute,
                                                     boolean useOriginal = false) {
        try{
            // Descending by discountable, so the most discountable items claim the budget before
            // the rest.
            items=items.sort {a,b -> b.discountable <=> a.discountable}
            Double rest = max
            List itemList = []
            Item item = null
            for (Object o : items) {
                item = o
                Item clone=item.clone()

                // With useOriginal the set is priced from xpriceOriginal rather than the item's
                // current xprice.
                if(useOriginal) {
                    clone.xprice=clone.xpriceOriginal
                }

                // Reaching the remaining budget ends the scan: this clone is trimmed to exactly
                // rest and later items are dropped.
                if(clone.getNumericValue(attribute) >= rest) {
                    clone.setNumericValue(attribute,rest)
                    itemList.add(clone)
                    return itemList
                } else {
                    itemList.add(clone)
                    rest -= clone.getNumericValue(attribute)
                }
            }
            // Reached only when the items' total stays below max, so every clone is returned
            // untrimmed.
            return itemList
        }catch (Exception ex){
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("buildPartialBenefitedSet"+ex.message)
            }
            return []
        }
    }

    /**
     * Applies a minimum amount of money to benefit
     */
    static void applyMinimumToBenefit(BenefitApply benefitApply, String minimum){
        try {
            // minimum arrives as a string; a non-numeric value throws here and is only logged,
            // leaving the benefit untouched.
            double minimumValue = minimum as double
            // The floor applies only when the price can cover it: minimum 10 with xprice 50 and
            // value 4 raises value to 10, while xprice 8 leaves value at 4.
            if (!(benefitApply.xprice < minimumValue) && benefitApply.value < minimumValue) {
                benefitApply.value = minimumValue
                benefitApply.minimumApplied = MIN_APPLIED_FLAG
            }
        } catch (ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("ticketHelper.applyMinimumToBenefit - ${ex?.message ?: ''}")
            }
        }
    }

    /**
     * Moves up to the computed limit of attribute from the ordered catalogs into cloneTicket's map
     * for catalog, and reduces or removes the same entries in ticket and in catalogs. Returns true
     * when the amount was moved or none was needed.
     */
    static boolean buildSubTicket(Ticket ticket, Ticket cloneTicket , Collection<CatalogBase> catalogs,
                                  double min, double max,double collectionMax,int attribute, int catalog, boolean first
           ,boolean isRedeemWithOptions = false) {
        try {
            // Nothing left to take succeeds only when no minimum is required, and a collection
            // whose total collectionMax is below min can never satisfy it.
            if (catalogs.isEmpty() && min == 0) {
                return true
            } else if ( catalogs.isEmpty() || collectionMax < min ){
                return false
            } else if (catalogs.isEmpty()){
                // Ya no hay nada que buscar
                return true
            }

            // The amount to move is collectionMax unless a positive max is smaller: collectionMax
            // 3 with max 2 moves 2, and with max 0 moves 3.
            double currentLimit = (collectionMax < max || max <= 0)? collectionMax : max

            Map ticketCatalog = ticket.getCatalog(catalog)
            Map cloneTicketCatalog = cloneTicket.getCatalog(catalog)

            cloneTicket.isCombo = true
            // Each pass takes the first or last remaining entry, as chosen by first. Entries that
            // are used up are removed from catalogs. If catalogs empties while currentLimit is
            // still positive, first() or last() throws and the catch returns false.
            while (currentLimit > 0) {
                CatalogBase original
                if (first) {
                    original = catalogs.first()
                } else {
                    original = catalogs.last()
                }

                // Both sides go through the entry's own rounding. Here the entry is larger than
                // the remaining limit, so it is split: currentLimit moves to the clone ticket and
                // the rest stays on the source.
                if(original.getNumericValueRounded(attribute) > original.applyNumericValueRound(attribute,currentLimit)) {
                    // If an earlier pass or call already moved part of this entry, the amount is
                    // added to that copy instead of replacing it.
                    if(cloneTicketCatalog.containsKey(original.sequence)) {
                        CatalogBase c = cloneTicketCatalog[original.sequence]
                        c.setNumericValue(attribute,c.getNumericValue(attribute) + currentLimit)
                    } else {
                        CatalogBase clone=original.clone()
                        clone.setNumericValue(attribute,currentLimit)
                        cloneTicketCatalog.put(clone.sequence, clone)
                    }

                    Double newValue = original.getNumericValue(attribute) - currentLimit
                    // The reduced value is set on the ticket's map entry and on the collection
                    // element, so later calls see the remainder through either reference.
                    ticketCatalog.get(original.sequence).setNumericValue(attribute, newValue)
                    original.setNumericValue(attribute, newValue)
                    currentLimit = 0
                }  else if (original.getNumericValueRounded(attribute) == original.applyNumericValueRound(attribute,currentLimit)) {
                    moveWhole(cloneTicketCatalog, original, attribute, currentLimit)
                    ticketCatalog.remove(original.sequence)
                    catalogs.remove(original)
                    currentLimit = 0
                } else {
                    // Entry smaller than the limit: it moves whole and the loop keeps filling from
                    // the next entry; a limit of 5 and an entry of 2 leave 3.
                    moveWhole(cloneTicketCatalog, original, attribute, original.getNumericValue(attribute))
                    ticketCatalog.remove(original.sequence)
                    catalogs.remove(original)
                    currentLimit -= original.getNumericValue(attribute)
                }
            }

            return true
        }catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("ERROR: buildSubTicket: ${ex.message}\n" + ExceptionHelper.stacktrace(ex))
            }
            return false
        }
    }

    /**
     * Moves a whole entry into the clone catalog or, when an earlier split already moved part of
     * it there, adds amount to that copy instead of replacing it.
     */
    private static void moveWhole(Map cloneTicketCatalog, CatalogBase original, int attribute, double amount) {
        if(cloneTicketCatalog.containsKey(original.sequence)) {
            CatalogBase c = cloneTicketCatalog[original.sequence]
            c.setNumericValue(attribute,c.getNumericValue(attribute) + amount)
        } else {
            cloneTicketCatalog.put(original.sequence, original)
        }
    }

    /**
     * Follows buildSubTicket, but a split moves one unit of QTY and isCombo is not set. Afterwards
     * the QTY of every entry in the clone catalog is rescaled to that entry's share of the total
     * xprice.
     */
    static boolean buildSubTicketRedeemWithOptions(Ticket ticket, Ticket cloneTicket , Collection<CatalogBase> catalogs,
                                  double min, double max,double collectionMax,int attribute, int catalog, boolean first) {
        try {
            if (catalogs.isEmpty() && min == 0) {
                return true
            } else if ( catalogs.isEmpty() || collectionMax < min ){
                return false
            } else if (catalogs.isEmpty()){
                // Ya no hay nada que buscar
                return true
            }

            double currentLimit = (collectionMax < max || max <= 0)? collectionMax : max

            Map ticketCatalog = ticket.getCatalog(catalog)
            Map cloneTicketCatalog = cloneTicket.getCatalog(catalog)

            while (currentLimit > 0) {
                CatalogBase original
                if (first) {
                    original = catalogs.first()
                } else {
                    original = catalogs.last()
                }

                // When the entry exceeds the limit, only one unit of QTY moves, whatever
                // currentLimit is. An entry whose QTY drops to zero leaves both the source ticket
                // and catalogs.
                if(original.getNumericValueRounded(attribute) > original.applyNumericValueRound(attribute,currentLimit)) {
                    if(cloneTicketCatalog.containsKey(original.sequence)) {
                        CatalogBase c = cloneTicketCatalog[original.sequence]
                        c.setNumericValue(ItemBase.QTY, c.getNumericValue(ItemBase.QTY) + 1.0)
                    } else {
                        CatalogBase clone=original.clone()
                        clone.setNumericValue(ItemBase.QTY, 1.0)
                        cloneTicketCatalog.put(clone.sequence, clone)
                    }

                    Double newValue = original.getNumericValue(ItemBase.QTY) - 1.0
                    if (newValue <= 0){
                        ticketCatalog.remove(original.sequence)
                        catalogs.remove(original)
                    } else {
                        ticketCatalog.get(original.sequence).setNumericValue(ItemBase.QTY, newValue)
                        original.setNumericValue(ItemBase.QTY, newValue)
                    }
                    currentLimit = 0
                }  else if (original.getNumericValueRounded(attribute) == original.applyNumericValueRound(attribute,currentLimit)) {
                    moveWhole(cloneTicketCatalog, original, attribute, currentLimit)
                    ticketCatalog.remove(original.sequence)
                    catalogs.remove(original)
                    currentLimit = 0
                } else {
                    moveWhole(cloneTicketCatalog, original, attribute, original.getNumericValue(attribute))
                    ticketCatalog.remove(original.sequence)
                    catalogs.remove(original)
                    currentLimit -= original.getNumericValue(attribute)
                }
            }

            // Each entry in the clone catalog gets a QTY equal to its share of the summed xprice:
            // xprices 30 and 10 give QTY 0.75 and 0.25.
            Double xpSum = cloneTicketCatalog.values()?.sum { Item item -> item.xprice } as double
            cloneTicketCatalog?.values()?.each { it.setNumericValue(ItemBase.QTY, it.getNumericValue(ItemBase.XPRICE)/xpSum) }

            return true
        }catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("ERROR: buildSubTicket: ${ex.message}\n" + ExceptionHelper.stacktrace(ex))
            }
            return false
        }
    }

    /**
     * Takes at most one unit from each entry, in collection order, until the limit is spent or
     * catalogs is empty. It moves the units into cloneTicket and reduces or removes them in
     * ticket.
     */
    static boolean buildSubTicketTakeOne(Ticket ticket, Ticket cloneTicket , Collection<CatalogBase> catalogs,
                                         double min, double max, int attribute, int catalog) {
        try {
            if (catalogs.size() == 0) {
                return false
            }
            // The limit counts picks: 4 entries with max 2 give 2, while max 0 or a larger max
            // allow one pick per entry.
            double currentLimit = (catalogs.size() < max || max <= 0)? catalogs.size() : max

            double accumulatedNumericValue = 0.0

            Map ticketCatalog = ticket.getCatalog(catalog)
            Map cloneTicketCatalog = cloneTicket.getCatalog(catalog)

            while (currentLimit > 0 && !catalogs.isEmpty()) {
                CatalogBase original=catalogs.first()

                // An entry holding more than one unit gives up exactly one, and it still leaves
                // catalogs, so each entry contributes at most once per call.
                if(original.getNumericValue(attribute)>1) {

                    if(cloneTicketCatalog.containsKey(original.sequence)) {
                        CatalogBase c = cloneTicketCatalog[original.sequence]
                        c.setNumericValue(attribute,c.getNumericValue(attribute) + 1)
                    } else {
                        CatalogBase clone=original.clone()
                        clone.setNumericValue(attribute,1)
                        cloneTicketCatalog.put(clone.sequence, clone)
                    }

                    Double newValue = original.getNumericValue(attribute) - 1
                    ticketCatalog.get(original.sequence).setNumericValue(attribute, newValue)
                    original.setNumericValue(attribute, newValue)
                    currentLimit--
                    accumulatedNumericValue++
                    catalogs.remove(original)
                } else if (original.getNumericValue(attribute) == 1) {
                    moveWhole(cloneTicketCatalog, original, attribute, original.getNumericValue(attribute))
                    ticketCatalog.remove(original.sequence)
                    currentLimit--
                    accumulatedNumericValue++
                    catalogs.remove(original)
                } else {
                    // Entries below one unit move whole, and only their own value counts against
                    // the limit and the total.
                    moveWhole(cloneTicketCatalog, original, attribute, original.getNumericValue(attribute))
                    ticketCatalog.remove(original.sequence)
                    currentLimit -= original.getNumericValue(attribute)
                    accumulatedNumericValue += original.getNumericValue(attribute)
                    catalogs.remove(original)
                }
            }

            // Succeeds when the limit was used up exactly or the units taken exceed min. With min
            // 2 and max 0, a single entry of 0.5 leaves the limit at 0.5 and a total of 0.5, so
            // the result is false.
            return currentLimit == 0 || !(accumulatedNumericValue <= min)
        }catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("ERROR: buildSubTicketTakeOne: ${ex.message}")
            }
            // Unlike the other builders, this one passes failures to the caller as
            // CatalogLoadingException.
            throw new CatalogLoadingException("ERROR: buildSubTicketTakeOne: ${ex.message}")
        }
    }



    /**
     * An empty Ticket when the condition is true under Groovy truth, null otherwise, including for
     * a null condition.
     */
    static Ticket ticketIfTrue(Boolean condition){
        condition ? new Ticket(): null
    }

    /**
     * Tickets are applied through Ticket.update in argument order, so later ones go over earlier
     * ones; a null array gives an empty ticket.
     */
    static Ticket joinTickets(Ticket... tickets){
        Ticket res= new Ticket()
        tickets?.each { Ticket t -> res.update(t)}
        return res
    }

    /**
     * Closures are called one at a time in order. Outside suggestion mode the first null result
     * returns null at once and later closures never run; in suggestion mode a null result is
     * passed to update like any ticket.
     */
    static Ticket mergeAll(boolean forSuggestion, Closure<Ticket>... nextTickets){
        Ticket res= new Ticket()
        for(Closure<Ticket> nextTicket : nextTickets){
            Ticket other = nextTicket.call()
            if(!forSuggestion && other == null){
                return null
            } else{
                res.update(other)
            }
        }
        return res
    }

    /**
     * The closure is called only for a non-null ticket, and the ticket is returned only when the
     * closure's result is truthy.
     */
    static Ticket selfIfTrue(Ticket me, Closure condition){
        me != null && condition.call(me) ? me : null
    }


    static Customer getCustomer(Ticket ticket){
        // First customer in the map's iteration order; null when the ticket or its map is null or
        // the map is empty.
        ticket?.customers?.values()?.with { it.isEmpty() ? null : it.first() }
    }


    /**
     * A key missing from the cache gives null through the null-safe Ticket overload.
     */
    static Customer getCustomer(String ticketKey){
        Ticket ticket = CacheDataManager.tickets.get(ticketKey)

        getCustomer(ticket)
    }



    static Loyaltycard getCardByType(Ticket ticket, String cardType) {
        // First card whose type equals cardType; null when none matches or the ticket has no
        // cards.
        ticket?.loyaltycards?.values()?.with { it.isEmpty() ? null : it.find { it.type == cardType} }
    }

    static Loyaltycard getCardByType(String ticketKey, String cardType) {
        Ticket ticket = CacheDataManager.tickets.get(ticketKey)

        getCardByType(ticket, cardType)
    }

    //retorna la primera card sin importar el tipo de card
    static Loyaltycard getCard(Ticket ticket){
        ticket?.loyaltycards?.values()?.with { it.isEmpty() ? null : it.first() }
    }

    static Loyaltycard getCard(String ticketKey){
        Ticket ticket = CacheDataManager.tickets.get(ticketKey)
        getCard(ticket)
    }


    /**
     * Sums originalAmount over matching cards, starting from 0, so no match gives 0.0; a ticket
     * without a loyaltycards map gives null.
     */
    static Double getCardTotalAmountByType(Ticket ticket, String cardType) {
        getTicketsCardsByType(ticket,cardType)?.sum(0) { Loyaltycard card -> card.originalAmount } as Double
    }

    /**
     * The key must be in the cache, because getTicketsCardsByType reads the ticket without a null
     * check.
     */
    static Double getCardTotalAmountByType(String ticketKey, String cardType) {
        Ticket ticket = CacheDataManager.tickets.get(ticketKey)
        getTicketsCardsByType(ticket,cardType)?.sum(0) { Loyaltycard card -> card.originalAmount } as Double
    }

    /**
     * Null when the ticket has no loyaltycards map; an empty list when no card matches.
     */
    private static List<Loyaltycard> getTicketsCardsByType(Ticket ticket, String cardType){
        ticket.loyaltycards?.values()?.findAll{ cardType ==  it.type} as List
    }

    /**
     * Draws points from matching cards in map order and empties each card before moving on:
     * consuming 40 from cards holding 30 and 50 leaves 0 and 40. Points beyond the cards' total
     * are dropped once every card is at zero.
     */
    static void consumeCardPointsByType(Ticket ticket, String cardType, double pointsToConsume) {
        double pointsLeft = pointsToConsume
        List<Loyaltycard> ticketCards = getTicketsCardsByType(ticket,cardType)
        for(Loyaltycard card : ticketCards){
            if(pointsLeft == 0) return
            if(card.originalAmount < pointsLeft){
                pointsLeft -= card.originalAmount
                card.originalAmount = 0d
            }else{
                card.originalAmount -= pointsLeft
                pointsLeft = 0
            }
        }
    }

    static void consumeCardPointsByType(String ticketKey, String cardType, double pointsToConsume) {
        Ticket ticket = CacheDataManager.tickets.get(ticketKey)
        consumeCardPointsByType(ticket,cardType,pointsToConsume)
    }

    static String getItemCode(Ticket ticket, Integer sequence){
        getItem(ticket, sequence)?.code
        }

    /**
     * Linear search over the items map by key; null when no item has that sequence.
     */
    static ItemBase getItem(Ticket ticket, Integer sequence ){
        return ticket.items.find { Integer key, CatalogBase catalogBase -> key == sequence}?.value
    }

    /**
     * The result includes the item at sequence itself; getSeqFromItemsWithSameCode filters it out.
     */
    static List<Item> getItemsWithSameCode(Ticket ticket, Integer sequence) {
              String itemCode = getItemCode(ticket, sequence)
                ticket?.items?.values()?.findAll { it.code == itemCode } as List

            }

    static List<Integer> getSeqFromItemsWithSameCode(Ticket ticket, Integer sequence) {
               List listItems = getItemsWithSameCode(ticket, sequence)
                listItems*.sequence
                        ?.findAll{it != sequence}
            }

    /**
     * The sequence must exist in the items map. An item is selectable when it has no redeem
     * option, or one that is neither order nor "0": with order "2", an item with "3" is available,
     * but one with "2" or "0" is not.
     */
    static boolean isItemAvailableForSelect(Ticket ticket, Integer sequence, String order) {
        Item item = ticket.items.find { Integer key, CatalogBase catalogBase -> key == sequence}?.value
        if (item.redeemOption == null || !(item.redeemOption in [order, "0"]))
            return true
        return false
    }

    /**
     * Merges items that share seqOriginal into one item stored under that seqOriginal. A group
     * with a single item is still cloned and re-keyed.
     */
    static Map<Integer, Item> reGroupItems(Map<Integer, Item> items){
        Map<Integer,Item> newItems = [:]
        items.values().groupBy {it.seqOriginal}
                .each {k,v ->
                    Item itm = reGroupItem(v)
                    newItems.put(itm.seqOriginal, itm)
                }
        return newItems
    }

    /**
     * Sums qty, xprice, xpriceOriginal and priceWithTaxes across the pieces and puts the sums on a
     * clone of the first piece, whose sequence is reset to seqOriginal. Pieces with qty 2 and 1,
     * priced 20 and 10, become one item with qty 3 priced 30. Every other field comes from the
     * first piece only.
     */
    static Item reGroupItem(List<Item> items){
        double qy = items.sum {it.qty} as double
        double xp = items.sum {it.xprice} as double
        double xpOr = items.sum {it.xpriceOriginal} as double
        double pwTx = items.sum {it.priceWithTaxes} as double

        Item itm = items[0].clone()
        itm.sequence = itm.seqOriginal
        itm.qty = qy
        itm.xprice = xp
        itm.xpriceOriginal = xpOr
        itm.priceWithTaxes = pwTx

        return itm
    }
}
