/*
 * Creates an identity Transformer from the given factory; on a configuration error it prints the
 * stack trace and returns null, so callers must check for null.
 */
package xml.transform;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public class TransformerHelper {
	public static Transformer createTransformer(TransformerFactory factory){
		Transformer transformer = null;
		try {
			transformer = factory.newTransformer();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}
		return transformer;
	}
}
