/*
 * Declares an empty transaction history helper class with no members.
 */
package mobi.ixtevan.vtswrapper.sdk.util.transactionhistory;

public class TransactionHistoryUtil {
}
