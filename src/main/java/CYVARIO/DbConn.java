/*
 * Runs SQL against the database given by DB_INFO's url, id and pwd, and turns the result rows into
 * json-simple JSONArray values with one JSONObject per row. Each query method loads the driver
 * class and opens its own connection into the shared conn field, so callers do not need to call
 * connect() first. Each of those methods closes the connection in a finally block. select runs
 * caller-supplied SQL, spSelect reads a stored procedure's cursor out parameter, loginproc counts
 * matching credentials and globalVariation fetches one user's profile. rs, pstmt and stmt are
 * overwritten by every call, and close() acts on whatever the last call left in rs and conn.
 */
package CYVARIO;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DbConn {
	PreparedStatement pstmt;
	Connection conn;
	ResultSet rs;
	Statement stmt = null;

	/**
	 * Only opens a connection into conn and runs nothing; every query method below replaces conn
	 * with a new connection of its own.
	 */
	public void connect() throws SQLException, ClassNotFoundException {
		DB_INFO db_info = new DB_INFO();
		Class.forName("com.tmax.tibero.jdbc.TbDriver");
		conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
	}

	/**
	 * strField lists the JSON keys separated by '|', in the same order as the result columns, and
	 * debug_yn "Y" prints the field list and each key as it is filled.
	 */
	public JSONArray select(String strSql,String strField,String debug_yn) throws SQLException, ClassNotFoundException {
		DB_INFO db_info = new DB_INFO();
		Class.forName("com.tmax.tibero.jdbc.TbDriver");
		conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
		try {

		stmt = conn.createStatement();
		JSONArray jsonArray = new JSONArray();
		JSONObject subObject = null;
		if("Y".equals(debug_yn)) {
		System.out.println(strField);
		}
		int i;
		int j=1;
		// split takes a regular expression, so the pipe has to be escaped to split on a literal
		// '|'.
		String arrfield[] = strField.split("\\|");
	    rs = stmt.executeQuery(strSql);

	    while(rs.next()){
	        subObject = new JSONObject();
	        // j is reset for each row so that every row starts again at column 1.
	        j=1;
	        for(i=0;i<arrfield.length;i++)
	        {
	        	if("Y".equals(debug_yn)) {
	        		System.out.println(i);
	    			System.out.println("field value:"+arrfield[i]);
	    			}
	            // Columns are read by position, not by name, so the column names in strSql do not
	            // matter; only their order has to match strField.
	            subObject.put(arrfield[i],rs.getObject(j));
	        	// j advances only while it is below the key count, so it never passes the last
	        	// column index. For "A|B|C": A reads column 1, B reads column 2, C reads column 3,
	        	// and j stays at 3.
	        	if( arrfield.length>j) {
	        		j=j+1;
        		}
	        }
	        jsonArray.add(subObject);
	    }

	    stmt.close();
	    rs.close();
	    conn.close();
	    return jsonArray;
		} finally {
			// Runs on every exit path, including a failed query; calling close on a JDBC
			// Connection that is already closed has no effect.
			conn.close();
		}


	}



	/**
	 * strParam holds the input values separated by '|', strRetField holds the result column names
	 * to copy, and outNum is the 1-based position of the cursor out parameter in the call.
	 */
	public JSONArray spSelect(String strSP, String strParam,String strRetField, int outNum,String debug_yn) throws SQLException, ClassNotFoundException {
		int i;
		int rowcount=0;
		int check=0;
		String arrParam[] = strParam.split("\\|");
		String arrRetField[] = strRetField.split("\\|");
		DB_INFO db_info = new DB_INFO();
		Class.forName("com.tmax.tibero.jdbc.TbDriver");
		if ("Y".equals(debug_yn))
		{
		System.out.println("DB정보"+db_info.url);
		}
		conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
		try {

		String strSql = "";
		CallableStatement cs = null;
		// Reads the procedure's source lines that look like parameter declarations; the collected
		// lines are used only in the debug print of each bound value.
		strSql = "SELECT TEXT from user_source WHERE 1=1 ";
		strSql = strSql+ " AND name=?";
		strSql = strSql+"  AND text LIKE '%V_%' AND TEXT LIKE '% IN %' ";
		strSql = strSql+"  AND TEXT LIKE '%,%' AND (text LIKE '%VAR%' OR text LIKE '%INT%' OR text LIKE '%NUM%' OR text LIKE '%DAT%' OR text LIKE '%rc1%' ) ; ";

		// A scrollable result set lets last() and getRow() count the rows, and beforeFirst() then
		// rewinds so the while loop still sees every row.
		PreparedStatement ps = conn.prepareStatement(strSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ps.setString(1, strSP);
		ResultSet rs2 = ps.executeQuery();
		if(rs2.last()) {
			rowcount = rs2.getRow();
			rs2.beforeFirst();
		}
		if ("Y".equals(debug_yn))
			{
				System.out.println("SP내부 파라미터갯수"+rowcount);
			}
		String fieldname[] = new String[rowcount];
		while(rs2.next()) {
			fieldname[check]= rs2.getString("TEXT").replaceAll("\n", "");
			check = check + 1;
		}

		rs2.close();
		ps.close();

		stmt = conn.createStatement();
		JSONArray jsonArray = new JSONArray();
		JSONObject subObject = null;

		// Builds one placeholder per input plus one extra for the cursor. For example, two inputs
		// give "call name(?,?,?)".
		String strQuery = "call "+strSP+"(";
		for(i=0;i<arrParam.length;i++)
        {
	        if (i==0) {
	        strQuery = strQuery + "?";
	        } else {
	        strQuery = strQuery + ",?";
	        }
        }
	    strQuery = strQuery + ",?)";
		if ("Y".equals(debug_yn))
		{
	    System.out.println("QUERY"+strQuery);
	    }
		cs = conn.prepareCall(strQuery);

		if ("Y".equals(debug_yn))
			{
		    System.out.println("PARAM 길이:"+arrParam.length);
			}
		int j=1;
		int u=0;
		// Walks positions 1 to arrParam.length+1. With inputs "a|b" and outNum 3, positions 1 and
		// 2 get a and b, and position 3 is the out parameter. With outNum 1, position 1 is the out
		// parameter and positions 2 and 3 get a and b.
		for(i=0;i<=arrParam.length;i++)
        {
			if (j == outNum) {
			// driver-specific cursor type for the result set output parameter
			cs.registerOutParameter(j, -17);
	        if ("Y".equals(debug_yn))
			{
		    System.out.println("outret");
			}
			}	        else {
				if ("Y".equals(debug_yn))
				{
				System.out.println("param 값:["+arrParam[u].replace("^", "")+"]["+fieldname[i]+"]["+j+"]");
				}
	        // A '^' in a value is removed before binding; u counts only the inputs, so the out
	        // position does not use up a value.
	        cs.setString(j, arrParam[u].replace("^", ""));
	        u=u+1;
	        }
			j=j+1;
        }

		try {
        cs.executeQuery();
	    } catch (Exception ex) {
		    System.out.println(ex.toString());
		    throw ex;
	     }
		if ("Y".equals(debug_yn))
		{
		System.out.println("CS확인");
		}
		// The cursor is read back from the same position that was registered as the out parameter.
		rs = (ResultSet)cs.getObject(outNum);
		if ("Y".equals(debug_yn))
		{
		System.out.println("리턴필드 길이"+arrRetField.length);
		}
		try {
			 while(rs.next())
		        {
		        	subObject = new JSONObject();
		            for(i=0;i<arrRetField.length;i++)
		            {
		            	if ("Y".equals(debug_yn))
		    			{
		            	System.out.println("리턴필드값:"+rs.getString(arrRetField[i].replace("^", "")));
		    			}
		            	// The JSON key keeps any '^' from strRetField, while the column lookup
		            	// uses the name with '^' removed, and every value is taken as a string.
		            	subObject.put(arrRetField[i], rs.getString(arrRetField[i].replace("^", "")));
		            }
		            jsonArray.add(subObject);
		        }
	    } catch (Exception ex) {
		    System.out.println(ex.toString());
		    throw ex;

	}
		cs.close();
	    stmt.close();
	    rs.close();
	    conn.close();
	    return jsonArray;
		} finally {
			conn.close();
		}


	}
	/**
	 * Closes the rs and conn left by the most recent call.
	 */
	public void close() throws SQLException, ClassNotFoundException {
		rs.close();
		conn.close();
	}

	/**
	 * Returns the number of users matching the company, id and password as text, for example "1"
	 * for one match.
	 */
	public String loginproc(String strCompid, String strId, String strPwd) throws SQLException, ClassNotFoundException {

		HSCOMMON hscommon = new HSCOMMON();
		String retval = "0";


		DB_INFO db_info = new DB_INFO();
		Class.forName("com.tmax.tibero.jdbc.TbDriver");
		conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
		try {
		// The stored password is compared with the value returned by hscommon.encrypt, not with
		// the plain input.
		String strEncryptPwd = hscommon.encrypt(strPwd);

		String strSql = "SELECT COUNT(*) CNT";
		strSql = strSql+" FROM   Z_USR_INFO_HSPF A ";
		strSql = strSql+"WHERE  UPPER(A.USR_ID)        =? ";
		strSql = strSql+"AND    A.PASSWORD      =? ";
		strSql = strSql+" AND UPPER(COMP_ID)=?";

		pstmt = conn.prepareStatement(strSql);
		// The id and company are upper-cased here and UPPER is applied in the SQL, so letter case
		// does not affect the match.
		pstmt.setString(1, strId.toUpperCase());
		pstmt.setString(2, strEncryptPwd);
		pstmt.setString(3, strCompid.toUpperCase());
		rs = pstmt.executeQuery();


		// COUNT(*) returns exactly one row, so retval ends up holding the count, which is "0" when
		// nothing matches.
		while (rs.next()) {
			retval = rs.getString("CNT");
		}

		pstmt.close();
	    rs.close();
	    conn.close();
		return retval;
		} finally {
			conn.close();
		}

	}




	/**
	 * Returns the company, name, department, position and BP_CD fields for one user, matched
	 * without regard to letter case.
	 */
	public JSONArray globalVariation(String strusrId, String strCompId) throws SQLException, ClassNotFoundException {

		DB_INFO db_info = new DB_INFO();
		Class.forName("com.tmax.tibero.jdbc.TbDriver");
		conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
		try {

		JSONArray jsonArray = new JSONArray();
		JSONObject subObject = null;

		String strSql = "SELECT A.COMP_ID,D.COMP_NM,       A.USR_ID, ";
		strSql = strSql + " A.USR_NM,       B.DEPT_NM, ";
		strSql = strSql + " C.DTL_NM POSIT_NM ,BP_CD ";
		strSql = strSql + " FROM   Z_USR_INFO_HSPF A ";
		// The outer joins keep the user row even when the department, position or company has no
		// match, and the missing names come back as null.
		strSql = strSql + " LEFT OUTER JOIN B_DEPT_HSPF B ";
		strSql = strSql + " ON     A.DEPT_CD = B.DEPT_CD ";
		strSql = strSql + " AND    A.COMP_ID =B.COMP_ID ";
		strSql = strSql + " LEFT OUTER JOIN B_DTL_INFO C ";
		strSql = strSql + " ON     A.POSIT_CD=C.DTL_CD ";
		strSql = strSql + "AND    A.COMP_ID =C.COMP_ID ";
		strSql = strSql + " LEFT OUTER JOIN B_COMP_HSPF D ";
		strSql = strSql + " ON     A.COMP_ID=D.COMP_ID";
		strSql = strSql + " WHERE UPPER(A.USR_ID)=?";
		strSql = strSql + "AND UPPER(A.COMP_ID)=?";
		pstmt = conn.prepareStatement(strSql);
		pstmt.setString(1, strusrId.toUpperCase());
		pstmt.setString(2, strCompId.toUpperCase());
		rs = pstmt.executeQuery();


				while(rs.next()){
					subObject = new JSONObject();
					// The JSON keys are lower-case versions of the selected column names.
					subObject.put("comp_id",rs.getString("COMP_ID"));
					subObject.put("comp_nm",rs.getString("COMP_NM"));
					subObject.put("usr_id",rs.getString("USR_ID"));
					subObject.put("usr_nm",rs.getString("USR_NM"));
					subObject.put("dept_nm",rs.getString("DEPT_NM"));
					subObject.put("posit_nm",rs.getString("POSIT_NM"));
					subObject.put("bp_cd",rs.getString("BP_CD"));

				    jsonArray.add(subObject);
				}

		pstmt.close();
	    rs.close();
	    conn.close();
	    return jsonArray;
		} finally {
			conn.close();
		}

	}


}
