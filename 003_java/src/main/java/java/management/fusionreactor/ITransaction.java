package java.management.fusionreactor;

/**
 * Wrapper interface for Transaction
 */
public interface ITransaction {
  
	/**
     * Gets the ID of the transaction.
     * 
     * @return ID of the transaction
     */
    long getTransactionId();
    
    void setSubFlavour(String sub);
    
    void setDescription(String desc);
    
    /**
     * VertxUtil stores request data such as Url, method and headers here, and keeps its __txn_
     * keys in setInternalProperty instead.
     */
    void setProperty(String key, Object value);
    
    void setInternalProperty(String key, Object value);
    
    /**
     * Ends the transaction with its normal timings. Management.endSpan and
     * VertxUtil.endTransaction call this once for each transaction they start.
     */
    void close();    
    
    /**
     * Closes the transaction using synthetic timings if present otherwise
     * default back to the normal timings.
     */
    void closeAndRespectSyntheticTimings();
    
    void link(long id);
    
    /**
     * Same as link(long), but takes the transaction itself rather than its id.
     */
    void link(ITransaction txn);
    
    /**
     * Add a child transaction to a parent transaction (Used with synthetic transactions)
     * 
     * @param txnId - The id of the child transaction
     */
    void addChild(long txnId);
    
    /**
     * Add a child transaction to a parent transaction (Used with synthetic transactions)
     * 
     * @param txn - The child transaction
     */
    void addChild(ITransaction txn);
    
    /**
     * Trap a throwable on the transaction object.
     * 
     * @param t throwable
     */
    void setTrappedThrowable(Throwable t);
    
    <T> T getInternalProperty(String name);
    
    <T> T getConfiguration(String key, T def);
    
    Throwable getTrappedThrowable();
    
    void removeInternalProperty(String name);
    
    String getDescription();
    
    String getFlavour();
    
    String getSubFlavour();
    
    String getApplicationName();
    
    void setApplicationName(String app, String method);
    
    void setTransactionName(String txnName, String method);
    
    void setFlat(boolean flat);
    
    ITransaction getDeepestActiveChild();
    
    /**
     * Return an object identical to the object that this is wrapping.
     * 
     * @return un-wrapped object for frames transaction
     */
    Object unwrap();
    
    Object getProperty(String key);
    
    void setFlaggedAsError(boolean flaggedAsError);

	long getStartTime();

	long getEndTime();

	long getDuration();
	
	boolean hasParentTransaction();
}
