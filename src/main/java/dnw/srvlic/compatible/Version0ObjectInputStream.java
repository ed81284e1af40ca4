/*
 * Lets serialized license objects load even when the serialVersionUID they were written with
 * differs from the local class, by swapping each class descriptor read from the stream for the
 * local one.
 */
package dnw.srvlic.compatible;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads license objects written under another serialVersionUID: where the class exists here, its
 * local descriptor replaces the one in the stream.
 */
public class Version0ObjectInputStream extends ObjectInputStream {

	public Version0ObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException,
			ClassNotFoundException {
		ObjectStreamClass streamDescriptor = super.readClassDescriptor();
		try {
			ObjectStreamClass localDescriptor = ObjectStreamClass
					.lookup(Class.forName(streamDescriptor.getName()));
			// lookup gives null when the local class is not Serializable, so the stream's
			// descriptor is kept in that case; a class absent here also keeps the stream's
			// descriptor.
			return localDescriptor == null ? streamDescriptor : localDescriptor;
		} catch (ClassNotFoundException e) {
			return streamDescriptor;
		}
	}
}
