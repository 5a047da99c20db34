package ishell.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Hands out log4j categories. The first call puts a console appender on the root logger unless
 * log4j has been configured already.
 */
public class Logging {

	private static boolean configured = false;

	public static synchronized Category get(Class<?> c) {
		if (!configured) {
			if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
				BasicConfigurator.configure();
			configured = true;
		}
		return Logger.getLogger(c);
	}

	public static Category get(Object o) {
		return get(o.getClass());
	}
}
