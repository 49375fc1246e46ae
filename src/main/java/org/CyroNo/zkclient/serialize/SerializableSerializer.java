package org.CyroNo.zkclient.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.CyroNo.zkclient.exception.ZkMarshallingError;

/**
 * A serializer that writes and reads zk node data with Java serialization.
 */
public class SerializableSerializer implements ZkSerializer {

	@Override
	public byte[] serialize(Object data) throws ZkMarshallingError {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(data);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new ZkMarshallingError(e);
		}
	}

	@Override
	public Object deserialize(byte[] data) throws ZkMarshallingError {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			return in.readObject();
		} catch (Exception e) {
			throw new ZkMarshallingError(e);
		}
	}
}
