/*
 * Builds the sample database and shows the data-access classes at work. Three static methods act
 * as stored procedures once setup registers them under procedure names with CREATE ALIAS, so
 * calling a procedure runs the Java method. setup must run first in a JVM: it creates the tables
 * from schema.sql, registers the procedures, records their parameter lines in USER_SOURCE and
 * inserts one company's rows. main then calls DbConn, DbSpConn and DbSpTrans against that data and
 * prints each result.
 */
package CYVARIO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// The example, and the sample database that the tests share: schema.sql, three sample procedures and one company's data,
// on the Tibero stand-in (stubs/com/tmax/tibero/jdbc/TbDriver.java).
public class Example {

	// SP_USR_LIST(V_COMP_ID IN VARCHAR2, rc1 OUT SYS_REFCURSOR): the company's users as a cursor
	public static ResultSet usrList(Connection conn, String strCompId, String rc1) throws SQLException {
		// The statement is left open, since closing it would also close the result set that the
		// caller reads as the cursor.
		PreparedStatement ps = conn.prepareStatement("SELECT USR_ID, USR_NM FROM Z_USR_INFO_HSPF WHERE COMP_ID=? ORDER BY USR_ID");
		ps.setString(1, strCompId);
		return ps.executeQuery();
	}

	// SP_COMP_USR(rc1 OUT SYS_REFCURSOR, V_COMP_ID IN VARCHAR2): as SP_USR_LIST, with the cursor first
	public static ResultSet compUsr(Connection conn, String rc1, String strCompId) throws SQLException {
		return usrList(conn, strCompId, rc1);
	}

	// SP_USR_SAVE(V_COMP_ID IN VARCHAR2, V_USR_ID IN VARCHAR2, V_USR_NM IN VARCHAR2, rc1 OUT SYS_REFCURSOR): saves a user row
	public static void usrSave(Connection conn, String strCompId, String strUsrId, String strUsrNm, String rc1) throws SQLException {
		// Saving a user that already exists in the company fails here with SQL state 23505, which
		// the failing calls in main and the tests rely on.
		PreparedStatement ps = conn.prepareStatement("INSERT INTO Z_USR_INFO_HSPF (COMP_ID, USR_ID, USR_NM) VALUES (?,?,?)");
		ps.setString(1, strCompId);
		ps.setString(2, strUsrId);
		ps.setString(3, strUsrNm);
		ps.executeUpdate();
		ps.close();
	}

	public static void setup() throws SQLException, ClassNotFoundException {
		DB_INFO db_info = new DB_INFO();
		// Loading the class runs its static block, which registers the driver with DriverManager
		// before the connection is requested.
		Class.forName("com.tmax.tibero.jdbc.TbDriver");
		Connection conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
		// The schema script runs first because every insert below needs its tables.
		conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		conn.createStatement().execute("CREATE ALIAS SP_USR_LIST FOR \"CYVARIO.Example.usrList\"");
		conn.createStatement().execute("CREATE ALIAS SP_COMP_USR FOR \"CYVARIO.Example.compUsr\"");
		conn.createStatement().execute("CREATE ALIAS SP_USR_SAVE FOR \"CYVARIO.Example.usrSave\"");
		// Each row holds an SQL statement followed by its parameter values in order; the
		// USER_SOURCE rows give each procedure's parameter lines, and the password is stored only
		// as its hash.
		String[][] arrRow = {
			{ "INSERT INTO USER_SOURCE VALUES (?,?)", "SP_USR_LIST", "  V_COMP_ID IN VARCHAR2," },
			{ "INSERT INTO USER_SOURCE VALUES (?,?)", "SP_USR_LIST", "  rc1 OUT SYS_REFCURSOR)" },
			{ "INSERT INTO USER_SOURCE VALUES (?,?)", "SP_USR_SAVE", "  V_COMP_ID IN VARCHAR2," },
			{ "INSERT INTO USER_SOURCE VALUES (?,?)", "SP_USR_SAVE", "  V_USR_ID IN VARCHAR2," },
			{ "INSERT INTO USER_SOURCE VALUES (?,?)", "SP_USR_SAVE", "  V_USR_NM IN VARCHAR2," },
			{ "INSERT INTO USER_SOURCE VALUES (?,?)", "SP_USR_SAVE", "  rc1 OUT SYS_REFCURSOR)" },
			{ "INSERT INTO B_COMP_HSPF VALUES (?,?)", "C1", "Cyvario" },
			{ "INSERT INTO B_DEPT_HSPF VALUES (?,?,?)", "C1", "D10", "Sales" },
			{ "INSERT INTO B_DTL_INFO VALUES (?,?,?)", "C1", "P1", "Manager" },
			{ "INSERT INTO Z_USR_INFO_HSPF VALUES (?,?,?,?,?,?,?)", "C1", "KIM", "Kim", new HSCOMMON().encrypt("pw"), "D10", "P1", "BP01" },
		};
		for (int i = 0; i < arrRow.length; i++) {
			PreparedStatement ps = conn.prepareStatement(arrRow[i][0]);
			// k starts at 1 because element 0 is the SQL, and it doubles as the 1-based JDBC
			// parameter index.
			for (int k = 1; k < arrRow[i].length; k++) {
				ps.setString(k, arrRow[i][k]);
			}
			ps.executeUpdate();
			ps.close();
		}
		// Closing does not drop the data: the in-memory database is kept while the JVM runs.
		conn.close();
	}

	public static void main(String[] args) throws SQLException, ClassNotFoundException {
		setup();
		DbConn dbConn = new DbConn();
		dbConn.connect();
		System.out.println("select: " + dbConn.select("SELECT COMP_ID, COMP_NM FROM B_COMP_HSPF", "comp_id|comp_nm", "N"));
		dbConn.close();
		System.out.println("spSelect: " + new DbConn().spSelect("SP_USR_LIST", "^C1", "^USR_ID|^USR_NM", 2, "N"));
		System.out.println("loginproc: " + new DbConn().loginproc("c1", "kim", "pw"));
		System.out.println("globalVariation: " + new DbConn().globalVariation("kim", "c1"));
		System.out.println("DbSpConn.spTrans: " + new DbSpConn().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1",
				"[{\"USR_ID\":\"lee\",\"USR_NM\":\"Lee\"},{\"USR_ID\":\"park\",\"USR_NM\":\"Park\"}]", 3, 4, "N"));
		System.out.println("DbSpTrans.spTrans: " + new DbSpTrans().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1",
				"{\"USR_ID\":\"CHOI\",\"USR_NM\":\"Choi\"}", 3, 4, "N", "admin", "127.0.0.1"));
		System.out.println("spSelect: " + new DbConn().spSelect("SP_USR_LIST", "^C1", "^USR_ID|^USR_NM", 2, "N"));
		// Saving an existing user fails, and the next query reads the error row that DbSpTrans
		// writes for it.
		System.out.println("DbSpTrans.spTrans, failing: " + new DbSpTrans().spTrans("SP_USR_SAVE", "^USR_ID|^USR_NM", "C1~1",
				"{\"USR_ID\":\"KIM\",\"USR_NM\":\"Kim\"}", 3, 4, "N", "admin", "127.0.0.1"));
		System.out.println("Z_ERROR_LOG: " + new DbConn().select("SELECT LOG_ID, SP_NM, SP_DESC, IP_ADDR, USR_ID FROM Z_ERROR_LOG",
				"log_id|sp_nm|sp_desc|ip_addr|usr_id", "N"));
	}
}
