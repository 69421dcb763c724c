package mellatix.tango.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

/**
 * The server's licence. init() reads the licence file from the working directory and fails when
 * there is none. Verifying a licence is the vendor's part and is not in this code, so no licence
 * read here is ever valid.
 */
public class LicenseManager {

	private static final String LICENSE_FILE = "tango.lic";

	private static LicenseManager instance = new LicenseManager();

	private int licenseType = 0;
	private GregorianCalendar expirationDate = null;
	private int allowedUsers = 0;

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
		return licenseType;
	}

	public GregorianCalendar getExpirationDate() {
		return expirationDate;
	}

	public int getAllowedUsers() {
		return allowedUsers;
	}
}
