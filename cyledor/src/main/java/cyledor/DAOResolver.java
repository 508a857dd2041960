/*
 * Holds a public string-keyed object cache; getDbObject returns its argument unchanged.
 */
package cyledor;

import java.util.Map;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;

public class DAOResolver {
	public final Map<String, Object> cachedLazyObjectMap = CollectionLiterals.newHashMap();

	public Object getDbObject(Object dbObj) {
		return dbObj;
	}

}
