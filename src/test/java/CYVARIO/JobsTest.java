/*
 * JUnit tests for DbConn, DbSpConn and DbSpTrans against the sample database that Example.setup
 * builds once for the class. Tests share that database and nothing is removed between them, so
 * each saves users under its own ids and reads results back through rows, which opens a separate
 * connection. Expected values follow from the seed rows, such as the hashed password for loginproc
 * and the department and position codes for globalVariation.
 */
package CYVARIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest {

	@BeforeClass
	public static void setup() throws Exception {
		Example.setup();
	}

	// the first column of each row that strSql finds for strVal
	private static List<String> rows(String strSql, String strVal) throws Exception {
		// Each call opens and closes its own connection and binds strVal to the single placeholder
		// that strSql must have.
		DB_INFO db_info = new DB_INFO();
		Connection conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
		PreparedStatement ps = conn.prepareStatement(strSql);
		ps.setString(1, strVal);
		ResultSet rs = ps.executeQuery();
		List<String> list = new ArrayList<String>();
		while (rs.next()) {
			list.add(rs.getString(1));
		}
		conn.close();
		return list;
	}

	private static List<String> usrNm(String strUsrId) throws Exception {
		return rows("SELECT USR_NM FROM Z_USR_INFO_HSPF WHERE USR_ID=?", strUsrId);
	}

	@Test
	public void selectGivesRowsUnderTheGivenNames() throws Exception {
		DbConn dbConn = new DbConn();
		dbConn.connect();
		assertFalse(dbConn.conn.isClosed());
		// The pipe-separated names become the keys of each row's object, matched to the columns by
		// position.
		JSONArray jsonArray = dbConn.select("SELECT COMP_ID, COMP_NM FROM B_COMP_HSPF", "id|name", "N");
		dbConn.close();
		assertTrue(dbConn.conn.isClosed());
		assertEquals(1, jsonArray.size());
		assertEquals("C1", ((JSONObject) jsonArray.get(0)).get("id"));
		assertEquals("Cyvario", ((JSONObject) jsonArray.get(0)).get("name"));
	}

	@Test
	public void spSelectGivesTheCursorRows() throws Exception {
		// The fourth argument is the cursor's place among the parameters: 2 here because
		// SP_USR_LIST takes V_COMP_ID first, 1 for SP_COMP_USR below; result keys keep the given
		// names, caret included.
		JSONArray jsonArray = new DbConn().spSelect("SP_USR_LIST", "^C1", "^USR_ID|^USR_NM", 2, "Y");
		JSONObject kim = new JSONObject();
		kim.put("^USR_ID", "KIM");
		kim.put("^USR_NM", "Kim");
		assertTrue(jsonArray.contains(kim));
		// the cursor at the first place
		assertTrue(new DbConn().spSelect("SP_COMP_USR", "^C1", "^USR_ID|^USR_NM", 1, "N").contains(kim));
		try {
			// A requested column that the cursor lacks raises SQLException.
			new DbConn().spSelect("SP_USR_LIST", "^C1", "^USR_ID|^NO_SUCH_COL", 2, "N");
			fail();
		} catch (SQLException ex) {
		}
	}

	@Test
	public void loginprocChecksTheStoredPassword() throws Exception {
		// Company and user ids match in any case, but the password is compared as its hash, so a
		// different case gives "0".
		assertEquals("1", new DbConn().loginproc("c1", "kim", "pw"));
		assertEquals("1", new DbConn().loginproc("C1", "KIM", "pw"));
		assertEquals("0", new DbConn().loginproc("C1", "KIM", "PW"));
	}

	@Test
	public void globalVariationGivesTheUsersDetails() throws Exception {
		JSONArray jsonArray = new DbConn().globalVariation("kim", "c1");
		assertEquals(1, jsonArray.size());
		JSONObject usr = (JSONObject) jsonArray.get(0);
		// The department and position names come from the seed codes D10 and P1, so the call joins
		// the user row to those tables.
		assertEquals(Arrays.asList("C1", "Cyvario", "KIM", "Kim", "Sales", "Manager", "BP01"), Arrays.asList(usr.get("comp_id"),
				usr.get("comp_nm"), usr.get("usr_id"), usr.get("usr_nm"), usr.get("dept_nm"), usr.get("posit_nm"), usr.get("bp_cd")));
	}

	@Test
	public void dbSpConnSavesOneObject() throws Exception {
		// A single JSON object, not wrapped in an array, is saved as one call.
		assertEquals("ok", new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "{\"USR_ID\":\"S1\",\"USR_NM\":\"Seo\"}", 3, 4, "N"));
		assertEquals(Arrays.asList("Seo"), usrNm("S1"));
	}

	@Test
	public void dbSpTransSavesOneObject() throws Exception {
		assertEquals("ok", new DbSpTrans().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "{\"USR_ID\":\"T1\",\"USR_NM\":\"Tak\"}", 3, 4, "N",
				"admin", "127.0.0.1"));
		assertEquals(Arrays.asList("Tak"), usrNm("T1"));
	}

	@Test
	public void arraySavesEachRowAndAMissingKeyAsEmpty() throws Exception {
		assertEquals("ok", new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1",
				"[{\"USR_ID\":\"a1\",\"USR_NM\":\"Ahn\"},{\"USR_ID\":\"a2\"}]", 3, 4, "N"));
		// Values sent inside an array arrive upper-cased, "a1" as "A1" and "Ahn" as "AHN", even
		// for a one-element array, while the single-object tests keep "Seo" and "Tak" as given.
		assertEquals(Arrays.asList("AHN"), usrNm("A1"));
		// '' is NULL in Tibero, as in Oracle
		assertEquals(Arrays.asList((String) null), usrNm("A2"));
		assertEquals("ok", new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "[{\"USR_ID\":\"a3\",\"USR_NM\":\"Ahn\"}]", 3, 4, "N"));
		assertEquals("ok", new DbSpTrans().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "[{\"USR_ID\":\"a4\",\"USR_NM\":\"Ahn\"}]", 3, 4, "N",
				"admin", "127.0.0.1"));
		assertEquals(Arrays.asList("AHN"), usrNm("A3"));
		assertEquals(Arrays.asList("AHN"), usrNm("A4"));
	}

	@Test
	public void aDateTimeReachesTheProcedureAsItsDate() throws Exception {
		// A value that starts with a date followed by a time is saved as just its first ten
		// characters.
		assertEquals("ok", new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "{\"USR_ID\":\"D1\",\"USR_NM\":\"2026-12-12T10:30:00\"}",
				3, 4, "N"));
		assertEquals(Arrays.asList("2026-12-12"), usrNm("D1"));
		DB_INFO db_info = new DB_INFO();
		// isDate parses only the first ten characters, so a space-separated time passes, while a
		// short string or an impossible month and day fail.
		assertTrue(db_info.isDate("2026-12-12 10:30:00"));
		assertFalse(db_info.isDate(""));
		assertFalse(db_info.isDate("ABC"));
		assertFalse(db_info.isDate("2026-13-45"));
	}

	@Test
	public void debugTExecutesNothing() throws Exception {
		// a flag as a request gives it, not the literal
		String debugYn = new String("T");
		assertEquals("ok", new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "{\"USR_ID\":\"N1\",\"USR_NM\":\"No\"}", 3, 4, debugYn));
		assertEquals("ok", new DbSpTrans().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "{\"USR_ID\":\"N2\",\"USR_NM\":\"No\"}", 3, 4, debugYn,
				"admin", "127.0.0.1"));
		assertEquals("ok", new DbSpTrans().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1",
				"[{\"USR_ID\":\"N3\",\"USR_NM\":\"No\"},{\"USR_ID\":\"N4\",\"USR_NM\":\"No\"}]", 3, 4, debugYn, "admin", "127.0.0.1"));
		// No user with an N-prefixed id exists afterwards, though each call returned "ok".
		assertEquals(0, rows("SELECT USR_ID FROM Z_USR_INFO_HSPF WHERE USR_ID LIKE ?", "N%").size());
	}

	@Test
	public void aFailingCallReturnsItsSQLStateAndIsLogged() throws Exception {
		// A failing call returns the SQL state of the error, here a duplicate of the seeded user,
		// instead of "ok".
		assertEquals("23505", new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "{\"USR_ID\":\"KIM\",\"USR_NM\":\"Kim\"}", 3, 4, "N"));
		assertEquals("23505", new DbSpTrans().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1",
				"[{\"USR_ID\":\"x1\",\"USR_NM\":\"a\"},{\"USR_ID\":\"kim\",\"USR_NM\":\"kim\"}]", 3, 4, "N", "logger", "127.0.0.2"));
		// Only the failing array element is logged, upper-cased, with the call text's quotes
		// doubled as in an SQL literal, and with the IP address and user given to spTrans.
		assertEquals(Arrays.asList("127.0.0.2 call SP_USR_SAVE(''C1'',''KIM'',''KIM'') SP_USR_SAVE"),
				rows("SELECT IP_ADDR || ' ' || SP_DESC || ' ' || SP_NM FROM Z_ERROR_LOG WHERE USR_ID=?", "logger"));
	}

	@Test
	public void aFailingCallClosesItsConnection() throws Exception {
		// The highest session id before the calls marks where any new sessions would start.
		String strLast = rows("SELECT MAX(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS WHERE USER_NAME=?", new DB_INFO().id).get(0);
		assertEquals("23505", new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1",
				"[{\"USR_ID\":\"y1\",\"USR_NM\":\"a\"},{\"USR_ID\":\"kim\",\"USR_NM\":\"kim\"}]", 3, 4, "N"));
		try {
			// Malformed JSON makes the call throw instead of returning a state.
			new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1", "{\"USR_ID\":", 3, 4, "N");
			fail();
		} catch (RuntimeException ex) {
		}
		try {
			// A non-numeric part after "~" makes the call throw NumberFormatException.
			new DbSpTrans().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~X", "{\"USR_ID\":\"y2\"}", 3, 4, "N", "admin", "127.0.0.1");
			fail();
		} catch (NumberFormatException ex) {
		}
		// no session opened since strLast is left open, other than this query's
		assertEquals(0, rows("SELECT SESSION_ID FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID > ? AND SESSION_ID <> SESSION_ID()", strLast).size());
	}
}
