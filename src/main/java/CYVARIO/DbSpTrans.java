/*
 * Calls a stored procedure through a JDBC connection to a Tibero database, binds every argument as
 * a string, and returns "ok" or the SQL state of a failed call. Arguments are assembled by
 * position. Fixed values from strArrayField take the positions they name, position outNum is
 * registered as an out parameter, and every other position takes the JSON value stored under the
 * next name from strField. A JSON array runs the call once per element on one connection, while a
 * single JSON object runs it once. With debugYn "Y" or "T" each step is printed, and "T" binds
 * everything but never executes. A failed call is written to Z_ERROR_LOG.
 */
package CYVARIO;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import net.sf.json.JSONObject;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class DbSpTrans {
	/**
	 * strField holds '|'-separated JSON key names. strArrayField holds '|'-separated
	 * value~position entries, where position is a 1-based integer, and Integer.parseInt or the
	 * index arVal2[1] throws on an entry lacking either part. fieldCnt sizes arrParam, so strField
	 * must not name more than fieldCnt keys. '^' is stripped from names and values before use.
	 */
	@SuppressWarnings("unused")
	public String  spTrans(String strSP,String strField,String strArrayField,String  jsonData,int fieldCnt,int  outNum,String debugYn,String strUsrId,String strIpAddr)  throws SQLException, ClassNotFoundException {
		
	    String[] arrfield  = strField.split("\\|");
	    String[]  arrParam = new String[fieldCnt];
	    String[]  arVal1 = strArrayField.split("\\|");
	    Statement stmt = null;
	    // strDebug renders the bound values as (''v1'',''v2''...) for the error log's description
	    // of the call.
	    String strDebug = "(";

	    DB_INFO db_info = new DB_INFO();

	    // The outer finally closes conn on every path, including paths that already closed it
	    // explicitly.
	    Class.forName("com.tmax.tibero.jdbc.TbDriver");
	    Connection conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
	    try {
	    stmt = conn.createStatement();

	    CallableStatement cs = null;
	    int total_cnt = arrfield.length + arVal1.length;

	    if ("Y".equals(debugYn) || "T".equals(debugYn))
	    {
	      System.out.println("****Parameter checking Start*****");
	      System.out.println("fieldCnt="+fieldCnt);
	      System.out.println("strField Count="+arrfield.length);
	      System.out.println("strArrayField Count="+arVal1.length);
	      System.out.println("Total Count="+total_cnt);

	      // This preview covers positions 1..fieldCnt only and does not skip outNum, so it can
	      // differ from the actual binding below. jj is the position and uu the next unused name
	      // in arrfield.
	      int jj = 1;
	      int uu = 0;

	      for (int zz = 0; zz < fieldCnt; zz++)
	      {
	        String checks = "N";
	        String inData = "";
	        // When several entries name the same position, the last one wins; the binding loops
	        // below behave the same way.
	        for(int s=0; s<arVal1.length ; s++){
	          String[]  arVal2 = arVal1[s].split("\\~");
	          if (Integer.parseInt(arVal2[1]) == jj)
	          {
	            checks = "Y";
	            inData = arVal2[0].replace("^", "");
	          }
	        }
	        if (checks == "Y")
	        {
	  		  // When DB_INFO.isDate accepts the value with 'T' turned into a space, the original
	  		  // string is cut to its first ten characters.
	  		  if (db_info.isDate(inData.replace("T"," ")))
	   		  {inData=inData.substring(0,10);}

	  		  System.out.println("jj=["+ jj +"]"+ inData);
	        }
	        else
	        {
	        	System.out.println("jj=["+ jj +"]"+ arrfield[uu].replace("^", ""));
	        	uu++;
	        }
	        jj++;
	      }
	      if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	        System.out.println("****Parameter checking End*****");
	      }
	    }

	    if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	      System.out.println("json data Checking = " + jsonData);
	    }

	    // A leading '[' selects the array branch, which returns from inside; anything else is
	    // parsed below as one JSON object.
	    if (jsonData.trim().startsWith("["))
	    {
	      JSONArray jsonAr = (JSONArray) JSONValue.parse(jsonData);

	      if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	        System.out.println("****SP PARAMETER checking Start*****");
	      }

	      for (int i = 0; i < jsonAr.size(); i++) {
	        // The cast to HashMap works because json-simple objects are HashMaps. A missing or
	        // null key gives "", and every value is uppercased, unlike in the single-object
	        // branch.
	        HashMap hashMap = (HashMap) jsonAr.get(i);
	        strDebug = "(";
	        for (int x = 0; x < arrfield.length; x++) {
	          arrParam[x] =  ((hashMap.get(arrfield[x].replace("^", "")) == null)? "" : hashMap.get(arrfield[x].replace("^", "")).toString().toUpperCase());
	          if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	            System.out.println("JSON Division : " + arrParam[x]);
	          }
	        }

	        //*****Query Setting*****
	        String strQuery = "call " + strSP + "(";
	        // Builds fieldCnt placeholders plus the extra one added after the loop, so fieldCnt 3
	        // gives call SP(?,?,?,?) and outNum is expected within 1..fieldCnt+1.
	        for (int z = 0; z < fieldCnt; z++) {
	          if (z == 0)
	            strQuery = strQuery + "?";
	          else {
	            strQuery = strQuery + ",?";
	          }
	        }

	        strQuery = strQuery + ",?)";
	        //Query complete

	        if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	          System.out.println(strQuery);
	        }
	        
	        // The previous element's statement is closed before the next is prepared, even though
	        // the query text is the same every time.
	        if (cs != null) {
	          cs.close();
	        }
	        cs = conn.prepareCall(strQuery);

	        int j = 1;
	        int u = 0;

	        // t runs fieldCnt+1 times so that j reaches every placeholder. Example: strField
	        // "A|B", strArrayField "X~2", fieldCnt 3, outNum 4 binds 1 to A's value, 2 to "X", 3
	        // to B's value, and registers 4 as the out parameter.
	        for (int t = 0; t <= fieldCnt; t++) {

	          if (j != outNum) {
	            String checks = "N";
	            String inData = "";
	            for (int s = 0; s < arVal1.length; s++) {
	              String[]  arVal2 = arVal1[s].split("\\~");

	              if (Integer.parseInt(arVal2[1]) == j) {
	                checks = "Y";
	                inData = arVal2[0].replace("^", "");
	              }
	            }
	            if (checks == "Y") {
	              if(db_info.isDate(inData.replace("T"," ")))
	              {inData=inData.substring(0,10);}
	              
	              cs.setString(j, inData);
	              if (j == 1)
	                strDebug = strDebug + "''" + inData + "''";
	              else {
	                strDebug = strDebug + ",''" + inData + "''";
	              }
	              if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	                System.out.println("j=[" + j + "][" + inData + "]");
	              }
	            } else {
	              if(db_info.isDate(arrParam[u].replace("T"," ")))
	              {arrParam[u]=arrParam[u].substring(0,10);}
	              
	              if (j == 1)
	                strDebug = strDebug + "''" + arrParam[u] + "''";
	              else {
	                strDebug = strDebug + ",''" + arrParam[u] + "''";
	              }
	              // strDebug records arrParam with any '^' left in, while the bound value has it
	              // removed.
	              cs.setString(j, arrParam[u].replace("^", ""));

	              if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	                System.out.println("j=[" + j + "][" + arrParam[u].replace("^", "") + "]");
	              }

	              u++;
	            }

	          }
	          else
	          {
	            // The type code -17 is passed as given and the out value is never read. strDebug
	            // is closed here, so any value bound after outNum appears after the ')'.
	            cs.registerOutParameter(j, -17);
	            strDebug = strDebug + ")";
	          }
	          j++;
	        }
	        // "T" is a dry run: parameters are bound but the call is skipped.
	        if (!"T".equals(debugYn)) {
	          try {
	            cs.executeQuery();
	          }
	          catch (SQLException ex)
	          {
	            // On failure the error row is written on the same connection, the statements and
	            // connection are closed, and the SQL state is returned, so no later array element
	            // runs.
	            ex.printStackTrace();
	            String strError = ex.getMessage();
	            String strSpDesc = "call " + strSP + strDebug;

	            // The row gets an id from LOG_ID_SEQ, then the procedure name, the call text with
	            // values, the message, the IP address, the user ID and SYSDATE.
	            String strSql = " INSERT INTO Z_ERROR_LOG ";
	            strSql = strSql + " SELECT LOG_ID_SEQ.NEXTVAL,?,?,?,?,?,SYSDATE FROM DUAL";
	            PreparedStatement psLog = conn.prepareStatement(strSql);
	            try {
	              psLog.setString(1, strSP);
	              psLog.setString(2, strSpDesc);
	              psLog.setString(3, strError);
	              psLog.setString(4, strIpAddr);
	              psLog.setString(5, strUsrId);
	              psLog.executeQuery();
	            } finally {
	              psLog.close();
	            }
	            if (cs != null) {
	              try {
	                cs.close();
	              }
	              catch (SQLException se) {
	              }
	              cs = null;
	            }
	            if (stmt != null) {
	              try {
	                stmt.close();
	              }
	              catch (SQLException se)
	              {
	              }
	              stmt = null;
	            }
	            conn.close();
	            return ex.getSQLState();
	          }
	          catch (Exception e) {
	            // Non-SQL exceptions are only printed, and the loop moves on to the next element.
	            System.out.println("Exception: " + e.getMessage());
	          }

	        } else {
	          System.out.println("DON'T EXECUTE SQL!!");
	        }

	      }
	      if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	        System.out.println("****JSON checking End*****");
	      }

	      // Reached once every element has run or been skipped as a dry run.
	      if (cs != null) {
	        try {
	          cs.close();
	        }
	        catch (SQLException se)
	        {
	        }
	        cs = null;
	      }
	      if (stmt != null) {
	        try {
	          stmt.close();
	        }
	        catch (SQLException se) {
	        }
	        stmt = null;
	      }
	      conn.close();
	      return "ok";
	    }

	    if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	      System.out.println("****SP PARAMETER checking Start*****");
	    }

	    // Here values are used as they are, with no uppercasing.
	    JSONObject jsondata = JSONObject.fromObject(jsonData);

	    for (int x = 0; x < arrfield.length; x++) {
	      arrParam[x] = ((jsondata.get(arrfield[x].replace("^", "")) == null) ? "" : jsondata.get(arrfield[x].replace("^", "")).toString());
	      if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	        System.out.println("JSON Division : " + arrParam[x]);
	      }

	    }

	    String strQuery = "call " + strSP + "(";
	    for (int z = 0; z < fieldCnt; z++) {
	      if (z == 0)
	        strQuery = strQuery + "?";
	      else {
	        strQuery = strQuery + ",?";
	      }
	    }

	    strQuery = strQuery + ",?)";

	    if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	      System.out.println(strQuery);
	    }
	    
	    // The same binding loop as in the array branch, run once.
	    cs = conn.prepareCall(strQuery);

	    int j = 1;
	    int u = 0;

	    for (int t = 0; t <= fieldCnt; t++) {

	      if (j != outNum) {
	        String checks = "N";
	        String inData = "";
	        for (int s = 0; s < arVal1.length; s++) {
	          String[]  arVal2 = arVal1[s].split("\\~");
	          if (Integer.parseInt(arVal2[1]) == j) {
	            checks = "Y";
	
	            inData = arVal2[0].replace("^", "");
	          }
	        }

	        if (checks == "Y") {
	          if(db_info.isDate(inData.replace("T"," ")))
	          {inData=inData.substring(0,10);}
	          
	          cs.setString(j, inData);

	          if (j == 1)
	            strDebug = strDebug + "''" + inData + "''";
	          else {
	            strDebug = strDebug + ",''" + inData + "''";
	          }
	          if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	            System.out.println("j=[" + j + "][" + inData + "]");
	          }
	        } else {
	          if(db_info.isDate(arrParam[u].replace("T"," ")))
	          {arrParam[u]=arrParam[u].substring(0,10);}
	          
	          cs.setString(j, arrParam[u].replace("^", ""));
	          if (j == 1)
	            strDebug = strDebug + "''" + arrParam[u] + "''";
	          else {
	            strDebug = strDebug + ",''" + arrParam[u] + "''";
	          }

	          if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	            System.out.println("j=[" + j + "][" + arrParam[u].replace("^", "") + "]");
	          }

	          u++;
	        }

	      }
	      else
	      {
	        cs.registerOutParameter(j, -17);
	        strDebug = strDebug + ")";
	        if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	          System.out.println("j=OUT_RETVAL");
	        }

	      }

	      j++;
	    }

	    // The finally closes cs, stmt and conn whether the call succeeds, fails or throws. Control
	    // then reaches return "ok" unless the SQL state was already returned.
	    if (!"T".equals(debugYn)) {
	      try {
	        cs.executeQuery();
	      }
	      catch (SQLException ex)
	      {
	        ex.printStackTrace();
	        String strError = ex.getMessage();
	        String strSpDesc = "call " + strSP + strDebug;

	        String strSql = " INSERT INTO Z_ERROR_LOG ";
	        strSql = strSql + " SELECT LOG_ID_SEQ.NEXTVAL,?,?,?,?,?,SYSDATE FROM DUAL";
	        PreparedStatement psLog = conn.prepareStatement(strSql);
	        try {
	          psLog.setString(1, strSP);
	          psLog.setString(2, strSpDesc);
	          psLog.setString(3, strError);
	          psLog.setString(4, strIpAddr);
	          psLog.setString(5, strUsrId);
	          psLog.executeQuery();
	        } finally {
	          psLog.close();
	        }
	        return ex.getSQLState();
	      }
	      catch (Exception e) {
	        System.out.println("Exception: " + e.getMessage());
	      }
	      finally {
	        if (cs != null) {
	          try {
	            cs.close();
	          }
	          catch (SQLException se)
	          {
	          }
	          cs = null;
	        }
	        if (stmt != null) {
	          try {
	            stmt.close();
	          }
	          catch (SQLException se) {
	          }
	          stmt = null;
	        }
	        conn.close();
	      }
	    } else {
	      // The dry run still releases the statements and the connection before returning "ok".
	      System.out.println("DON'T EXECUTE SQL!!");
	      if (cs != null) {
	        try {
	          cs.close();
	        }
	        catch (SQLException se)
	        {
	        }
	        cs = null;
	      }
	      if (stmt != null) {
	        try {
	          stmt.close();
	        }
	        catch (SQLException se) {
	        }
	        stmt = null;
	      }
	      conn.close();
	    }

	    if ("Y".equals(debugYn) || "T".equals(debugYn)) {
	      System.out.println("****SP PARAMETER checking END*****");
	    }

	    // Reached after a successful call, a non-SQL exception or a dry run.
	    return "ok";
	    } finally {
	      // Under JDBC, closing an already closed Connection does nothing, so the repeated close
	      // is harmless.
	      conn.close();
	    }
	}
}
