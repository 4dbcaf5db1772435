/*
 * Supplies connection settings, each overridable by a system property, and a check that text
 * starts with an ISO date.
 */
package CYVARIO;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

public class DB_INFO {
	public String url = System.getProperty("db.url", "jdbc:tibero:thin:@localhost:8629:exampledb");
	public String id = System.getProperty("db.id", "DB_USER");
	public String pwd = System.getProperty("db.pwd", "DB_PASSWORD");

	public boolean isDate(String str) {
		if (str.length() < 10) {
			return false;
		}
		try {
			// Only the first ten characters are parsed, so a trailing time part is ignored.
			LocalDate.parse(str.substring(0, 10));
			return true;
		} catch (DateTimeParseException ex) {
			return false;
		}
	}
}
