/*
 * Records one processed ticket: header codes, status flags, a generated transaction id and the
 * benefit, participant and price lists attached to it. The ticket constructor derives its ids from
 * the ticket, configuration and the active cache entry, while the no-argument constructor keeps
 * the declared defaults.
 */
package transactions.model

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import groovy.transform.CompileStatic

@CompileStatic
class Transaction implements Serializable {

    String companyId
    String storeCode
    String terminalCode
    String storeTerminal
    String channelCode
    String storeChainCode = ''
    String formatCode = ''
    String zoneCode = ''
    String subZoneCode = ''
    String tenderGroupCode = ''
    Date date = new Date()
    boolean processed = false
    String transactionStatus = TransactionStatus.PENDING.toString()
    Date processDate = null
    String transactionType
    String transactionId = ''
    String compressedResponse = ''
    String originalTransaction = ''
    int mapVersion = 0
    boolean offline = false
    String messageId = ''
    String engineVersion = ''
    String externalReferenceId = ''
    String currencyCode = ''
    boolean extendedResponse = false
    boolean autoCommit = false
    String autoCards = 'all'
    Map<String, String> headerExtension = [:]
    TransactionTicket transactionTicket
    List<TransactionBenefit> transactionBenefits = []
    List<TransactionConditionParticipants> transactionConditionParticipants = []
    List<Item> prices = []

    Transaction() {}

    Transaction(Ticket ticket, String transactionType) {
        String prefix = ''
        // A company id other than '-' both sets companyId and becomes the id prefix plus an
        // underscore; an empty or '-' id falls back to the configured default with no prefix.
        if (ticket.companyId && ticket.companyId != ('-' as char)) {
            prefix = ticket.companyId + '_'
            companyId = ticket.companyId
        } else {
            companyId = Configuration.defaultCompanyId
        }
        channelCode = ticket.channel
        storeChainCode = ticket.storeChain
        formatCode = ticket.format
        zoneCode = ticket.zone
        subZoneCode = ticket.subZone
        storeCode = ticket.store
        terminalCode = ticket.terminal
        storeTerminal = "$prefix${ticket.store}_${ticket.terminal}"
        // For example, company C1, store S01 and terminal T2 give storeTerminal C1_S01_T2 and a
        // transactionId of C1_S01_T2_ followed by the ticket date as yyyyMMddHHmmss.
        transactionId = "$prefix${ticket.store}_${ticket.terminal}_${ticket.date.format('yyyyMMddHHmmss')}"
        externalReferenceId = transactionId
        this.transactionType = transactionType
        // A non-zero ticket map version wins; otherwise the active cache entry for the ticket's
        // key map supplies it, and 0 when there is none.
        mapVersion = ticket?.mapVersion != 0 ? ticket.mapVersion : CacheDataManager.getActive(ticket.keyMap)?.mapVersion ?: 0
        messageId = ticket.messageid
        engineVersion = Configuration.engineVersion
        // This must run before date is overwritten, so processDate keeps the construction time
        // from date's initializer while date takes the ticket's own time.
        processDate = date
        date = ticket.date
        tenderGroupCode = ticket.tenderGroupCode
        currencyCode = ticket.currencyCode
        extendedResponse = ticket.extendedResponse
        autoCommit = ticket.autoCommit
        headerExtension = ticket.headerExtension
        autoCards = ticket.autoCards
    }

}
