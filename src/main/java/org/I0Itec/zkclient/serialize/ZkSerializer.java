package org.I0Itec.zkclient.serialize;

import org.I0Itec.zkclient.exception.ZkMarshallingError;

/**
 * Interface for serializers used for writing and reading data to and from zk nodes.
 */
public interface ZkSerializer {

    /**
     * Both directions report failures as ZkMarshallingError, which is the only exception declared
     * here.
     */
    public byte[] serialize(Object data) throws ZkMarshallingError;

    public Object deserialize(byte[] data) throws ZkMarshallingError;

}
