/*
 * States a transaction goes through; stored on Transaction as the constant's name.
 */
package transactions.model

enum TransactionStatus {
    PENDING,
    COMMIT,
    COMMIT_PENDING
}
