package org.CyroNo.zkclient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.CyroNo.zkclient.serialize.SerializableSerializer;
import org.CyroNo.zkclient.serialize.ZkSerializer;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * A small zookeeper client: connects on construction, then checks and reads nodes whose data is
 * written with Java serialization.
 */
public class ZkClient {

	private static final int CONNECTION_TIMEOUT = 30000;

	private final ZooKeeper zk;

	private final ZkSerializer serializer = new SerializableSerializer();

	/**
	 * Connects to the servers and waits until the session is established.
	 * 
	 * @param serverstring comma separated host:port pairs
	 */
	public ZkClient(String serverstring) {
		final CountDownLatch connected = new CountDownLatch(1);
		try {
			zk = new ZooKeeper(serverstring, CONNECTION_TIMEOUT, new Watcher() {
				@Override
				public void process(WatchedEvent event) {
					if (event.getState() == Event.KeeperState.SyncConnected) {
						connected.countDown();
					}
				}
			});
			if (!connected.await(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)) {
				zk.close();
				throw new IllegalStateException("Unable to connect to zookeeper server within timeout: " + serverstring);
			}
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean exists(String path) {
		try {
			return zk.exists(path, false) != null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the node's data, deserialized
	 */
	public Object readData(String path) {
		byte[] data;
		try {
			data = zk.getData(path, false, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return serializer.deserialize(data);
	}

	public void close() {
		try {
			zk.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
