import java.io.IOException;
import java.io.InputStream;

/** Opens a resource of the class path. */
public final class Resources {

	public static InputStream open(final String name) throws IOException {
		final InputStream in = Resources.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		return in;
	}
}
