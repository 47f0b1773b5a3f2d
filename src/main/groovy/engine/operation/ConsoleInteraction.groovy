/*
 * Gives console-bound operations two paths: sendMessageToConsole runs validation() first and only
 * then calls the central client, while saveOfflineTransaction writes a transaction to a JSON file
 * for a later commit. Implementers supply remoteEvaluation and may override validation.
 */
package engine.operation

import cache.Configuration
import catalog.Ticket
import communication.PromoCentralClient
import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import groovy.json.JsonBuilder
import transactions.ConsoleRemoteResponse
import transactions.model.Transaction
import transactions.model.TransactionStatus

trait ConsoleInteraction {
    String status
    abstract String remoteEvaluation()
    // Default passes every request, so the console is contacted unless an implementer overrides
    // this check.
    Integer validation(){
        return ResponseCodes.OPERATION_OK
    }

    String sendMessageToConsole(String message, String method, Ticket ticket){
        int ack = validation()
        if(ack!=ResponseCodes.OPERATION_OK ){
            // Any non-OK code returns an error response and skips the remote call entirely.
            return EvaluationResponse.error(ack,0, ticket)
        }
        PromoCentralClient pc = new PromoCentralClient()
        ConsoleRemoteResponse remoteResponse = pc.sendMessage(message,method)

        // Each call creates and shuts down its own client, so none is reused across messages.
        pc.shutdown()

        return remoteResponse.content
    }

    // Stores the transaction as pending commit in the offline folder
    String saveOfflineTransaction(Transaction transaction, JsonBuilder builder, String prefix, Ticket ticket){
        transaction.offline = true
        transaction.transactionStatus = TransactionStatus.COMMIT_PENDING.toString()

        // Prefix "sale" and id 42 give "sale_42.json"; the same prefix and id overwrite the
        // earlier file.
        File f =  new File("${Configuration.offlineFolder}/${prefix}_${transaction.transactionId}.json" )

        f.write(builder.toString())
        return EvaluationResponse.offlineSuccess(ticket, transaction.transactionId)
    }

}
