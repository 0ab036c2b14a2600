package java.management.fusionreactor;

import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.util.Properties;

/**
 * The agent transaction factory is responsible for creation of all
 * {@link frames_Transaction} objects within the Frames system. It will create
 * and initialised all transaction types with the necessary properties based on
 * the inputs selected.
 * 
 *
 */

public interface ITransactionFactory {

	/**
	 * Create a pure transaction with no properties      
	 *
	 * @param flavour - A {@link frames_Flavour} constant that represents what flavour the transaction is
	 * @param makeCurrent - Whether the transaction should be the current active transaction on the thread
	 *
	 * @return A pure {@link frames_Transaction} object with a FlavourTransaction property
	 */
	public abstract ITransaction createTransaction(String flavour, boolean makeCurrent);

	/**
	 * Create a pure transaction with no properties 
	 *
	 * @param flavour - A {@link frames_Flavour} constant that represents what flavour the transaction is
	 * @param subflavour - A {@link frames_SubFlavour} constant that represents what sub flavour the transaction is
	 * @param makeCurrent - Whether the transaction should be the current active transaction on the thread
	 *
	 * @return A pure {@link frames_Transaction} object with a FlavourTransaction property
	 */
	public abstract ITransaction createTransaction(String flavour, String subflavour, boolean makeCurrent);
	
	/**
	 * Create a pure transaction that 'might' be forwarded, however the pure transaction must not link to the
	 * previous active transaction
	 *
	 * @param flavour - A {@link frames_Flavour} constant that represents what flavour the transaction is
	 * @param subflavour - A {@link frames_SubFlavour} constant that represents what sub flavour the transaction is
	 * @param makeCurrent - If true then the transaction will be stored as the thread's current transaction
	 *
	 * @return A {@link frames_Transaction that may be a Forward Transaction with a ForwardedTransaction property or 
	 *                   pure {@link frames_Transaction} object with a FlavourTransaction property
	 */
	public abstract ITransaction createTracingTransaction(String flavour, String subflavour, boolean makeCurrent, boolean shouldForward);
	
	/**
	 * Create a synthetic transaction with the same behaviour as {@link createTransaction}
	 * 
	 * @param flavour - A {@link frames_Flavour} constant that represents what flavour the transaction is
	 * @param subflavour - A {@link frames_SubFlavour} constant that represents what sub flavour the transaction is
	 * @param startTime - The time that the transaction started
	 * @param endTime - The time that the transaction ended
	 *
	 * @return A {@link frames_Transaction that may be a Forward Transaction with a ForwardedTransaction property or 
	 *                   pure {@link frames_Transaction} object with a FlavourTransaction property
	 */
	public abstract ITransaction createSyntheticTransaction(String flavour, String subflavour, long startTime, long endTime);
	
	/**
	 * Create a synthetic transaction with the same behaviour as {@link createSyntheticTransaction} but 
	 * also with a specific span start and end time.
	 * 
	 * @param flavour - A {@link frames_Flavour} constant that represents what flavour the transaction is
	 * @param subflavour - A {@link frames_SubFlavour} constant that represents what sub flavour the transaction is
	 * @param startTime - The time that the transaction started
	 * @param endTime - The time that the transaction ended
	 * @param spanStartTime - The time that the span started
	 * @param spanEndTime - The time that the span ended
	 *
	 * @return A {@link frames_Transaction that may be a Forward Transaction with a ForwardedTransaction property or 
	 *                   pure {@link frames_Transaction} object with a FlavourTransaction property
	 */
	public abstract ITransaction createSyntheticTransaction(String flavour, String subflavour, long startTime, long endTime, long spanStartTime, long spanEndTime);

	/**
	 * Create a synthetic transaction with the same behaviour as {@link createTransaction} but also with a 
	 * specific start and end time, where-as the defaults is implicitly to use now.
	 * 
	 * @param flavour - A {@link frames_Flavour} constant that represents what flavour the transaction is
	 * @param subflavour - A {@link frames_SubFlavour} constant that represents what sub flavour the transaction is
	 * @param makeCurrent - Whether the transaction should be the current active transaction on the thread
	 * @param startTime - The start time
	 * @param endTime - The end time
	 *
	 * @return A synthetic/flavour {@link frames_Transaction} object
	 */
	public abstract ITransaction createSyntheticTracingTransaction(String flavour, String subflavour, boolean makeCurrent, long startTime, long endTime);
	
	/**
	 * Create a synthetic transaction with the same behaviour as {@link createSyntheticTracingTransaction} but also with a 
	 * specific start and end time, where-as the defaults is implicitly to use now.
	 * 
	 * @param flavour - A {@link frames_Flavour} constant that represents what flavour the transaction is
	 * @param subflavour - A {@link frames_SubFlavour} constant that represents what sub flavour the transaction is
	 * @param makeCurrent - Whether the transaction should be the current active transaction on the thread
	 * @param transactionStart - The currently starting transaction time
	 * @param transactionEnd - The currently ending transaction time
	 * @param spanStartTime - The currently starting span time
	 * @param spanEndTime - The currently ending span time
	 *
	 * @return A synthetic/flavour {@link frames_Transaction} object
	 */
	public abstract ITransaction createSyntheticTracingTransaction(String flavour, String subflavour, boolean makeCurrent, long transactionStart, long transactionEnd, long spanStartTime, long spanEndTime);
	
	
	/**
	 * Builds an IFRDriver around the given driver object. The url and props are passed along with
	 * it.
	 */
	public abstract IFRDriver createJdbcDriverProxy(String url, Properties props, Object driver);
	
	/**
	 * Returns the transaction set as current on this thread, as done by the create methods when
	 * makeCurrent is true.
	 */
	public abstract ITransaction currentTransaction();

	/**
	 * Wraps a raw transaction object as an ITransaction.
	 */
	public abstract ITransaction wrapTransaction(Object restored);

}
