package org.I0Itec.zkclient;

import org.apache.zookeeper.Watcher;

/**
 * A zookeeper state listener.
 */
public interface IZkStateListener {

    /**
     * Called when the zookeeper connection state has changed.
     * 
     * @param state The new state.
     * @throws Exception
     *             On any error.
     */
    public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception;

    /**
     * Called when a new zookeeper session has been created.
     * 
     * @throws Exception
     *             On any error.
     */
    public void handleNewSession() throws Exception;
    
    
	/**
	 * Called when a session cannot be established.
	 * 
	 * @param error
	 *            The error that prevents a session from being established
	 * @throws Exception
	 */
	void handleSessionEstablishmentError(Throwable error) throws Exception;
}
