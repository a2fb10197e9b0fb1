/*
 * Holds the shared log tag and thin wrappers around android.util.Log.
 */
package net.zenrerix.backup2gmail;

public class Log {
		
	    public static final String LOGTAG = "Backup2Gmail";
	    public static final boolean LOGV = false;

	    public static void v(final String logMe) {
	        android.util.Log.v(LOGTAG, logMe);
	    }

	    /**
	     * Any exception thrown while logging is swallowed, so this call never throws.
	     */
	    static void e(final String logMe) {
	        try {
	        	android.util.Log.e(LOGTAG, logMe);
	        } catch (final Exception e) {
	        }
	    }

	    static void e(final String logMe, final Exception ex) {
	    	android.util.Log.e(LOGTAG, logMe, ex);
	    }

	}
