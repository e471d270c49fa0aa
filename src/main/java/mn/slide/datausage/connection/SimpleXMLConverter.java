package mn.slide.datausage.connection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.simpleframework.xml.core.Persister;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter for the server's XML: a String type gets the body's text, lines joined as the
 * other converters do; any other type is read with Simple XML's Persister.
 */
public class SimpleXMLConverter implements Converter {

	private final Persister persister = new Persister();

	@Override
	public Object fromBody(TypedInput body, Type type) throws ConversionException {
		try {
			if (type == String.class) {
				BufferedReader r = new BufferedReader(new InputStreamReader(body.in(), "UTF-8"));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				return total.toString();
			}
			return persister.read((Class<?>) type, body.in());
		} catch (Exception e) {
			throw new ConversionException(e);
		}
	}

	@Override
	public TypedOutput toBody(Object object) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			persister.write(object, out, "UTF-8");
			return new TypedByteArray("application/xml; charset=UTF-8", out.toByteArray());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
