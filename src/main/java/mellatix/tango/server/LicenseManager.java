package mellatix.tango.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

/**
 * The server's licence. init() reads the licence file from the working directory and fails when
 * there is none. Verifying a licence is the vendor's part and is not in this code, so no licence
 * read here is ever valid, and none gives a type, an expiration date or a user limit.
 */
public class LicenseManager {

	private static final String LICENSE_FILE = "tango.lic";

	private static LicenseManager instance = new LicenseManager();

	public static void init() throws IOException {
		new FileInputStream(LICENSE_FILE).close();
	}

	public static LicenseManager getInstance() {
		return instance;
	}

	public boolean isValid() {
		return false;
	}

	public int getLicenseType() {
		return 0;
	}

	public GregorianCalendar getExpirationDate() {
		return null;
	}

	public int getAllowedUsers() {
		return 0;
	}
}
