/*
 * Calls a stored procedure for each JSON record, binding each input placeholder either from a
 * named field of the record or from a fixed value pinned to that position, and registering one
 * cursor out parameter. spTrans splits strField into record keys and strArrayField into
 * value~position pairs, then builds "call name(?,…,?)" with fieldCnt inputs plus one extra
 * placeholder. It then walks positions 1 to fieldCnt+1 in order, giving each position that is
 * neither pinned nor outNum the next record field. A JSON array is called once per element with
 * upper-cased values, and a JSON object is called once with its values unchanged. It returns "ok",
 * or the SQLState of the first SQLException; debugYn "Y" or "T" prints the bindings, and "T" skips
 * execution.
 */
package CYVARIO;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import net.sf.json.JSONObject;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class DbSpConn {

/**
 * arrParam has fieldCnt slots and receives one value per strField key, so fieldCnt must be at
 * least the number of keys or filling it throws an index error.
 */
public String spTrans(String strSP, String strField,String strArrayField, String jsonData,int fieldCnt, int outNum,String debugYn) throws  SQLException, ClassNotFoundException  {
		String[] arrfield = strField.split("\\|");
		String arrParam[] = new String[fieldCnt];
		String[] arVal1 = strArrayField.split("\\|");

	    DB_INFO db_info = new DB_INFO();
		Statement stmt = null;
		Class.forName("com.tmax.tibero.jdbc.TbDriver");
		Connection conn = DriverManager.getConnection(db_info.url, db_info.id, db_info.pwd);
		try {
		stmt = conn.createStatement();
		CallableStatement cs = null;

		// total_cnt is used only in the debug printout.
		int total_cnt = arrfield.length+arVal1.length;

		String checks;
		String inData;
		if ("Y".equals(debugYn) || "T".equals(debugYn))
		{
			System.out.println("****Parameter checking Start*****");
			System.out.println("fieldCnt="+fieldCnt);
			System.out.println("strField Count="+arrfield.length);
			System.out.println("strArrayField Count="+arVal1.length);
			System.out.println("Total Count="+total_cnt);

			int jj = 1;
			int uu = 0;

			// This preview walks only positions 1 to fieldCnt and does not check outNum, so it
			// lists every one of those positions as an input.
			for(int zz=0;zz<fieldCnt;zz++)
	        {
				checks="N";
				inData="";
				for(int s=0;s<arVal1.length;s++)
	            {
					// Each entry has the form "value~position". The part after '~' must parse as
					// an integer or parseInt throws, and when two entries name the same position
					// the later one wins.
					String[] arVal2 = arVal1[s].split("\\~");
					if (Integer.parseInt(arVal2[1])==jj) {
						checks="Y";
						inData = arVal2[0].replace("^","");
						}
	            }
				if (checks=="Y")
				{
					if (db_info.isDate(inData.replace("T"," "))==true)
					{
						inData = inData.substring(0,10);
					}
					System.out.println("jj=["+jj+"]"+inData);
				}
				else
				{
					System.out.println("jj=["+jj+"]"+arrfield[uu].replace("^",""));
					uu = uu + 1;
				}
				jj = jj + 1;
	        }
			if ("Y".equals(debugYn) || "T".equals(debugYn))
			{
				System.out.println("****Parameter checking End*****");
			}
		}

		if ("Y".equals(debugYn) || "T".equals(debugYn))
		{
			System.out.println("json data Checking = "+jsonData);
		}
		if (jsonData.trim().startsWith("["))
		{

			// json-simple parses array elements as JSONObject, which extends HashMap, so each
			// element can be cast to HashMap.
			JSONArray jsonAr = (JSONArray) JSONValue.parse(jsonData);
			if ("Y".equals(debugYn) || "T".equals(debugYn))
			{
			System.out.println("****SP PARAMETER checking Start*****");
			}
			 for (int i = 0; i < jsonAr.size(); i++) {
		        	HashMap hashMap = (HashMap) jsonAr.get(i);

		        	for(int x=0;x<arrfield.length;x++)
		             {
		            	 // A missing key becomes an empty string, and present values are
		            	 // upper-cased in this array path only.
		            	 arrParam[x]= hashMap.get(arrfield[x].replace("^","")) == null ? "" : hashMap.get(arrfield[x].replace("^","")).toString().toUpperCase();
		            	 if ("Y".equals(debugYn) || "T".equals(debugYn))
		            	 {
		            	 System.out.println("JSON Division : " + arrParam[x]);
		            	 }
		             }

					String strQuery = "call "+strSP+"(";
					for(int z=0;z<fieldCnt;z++)
			        {
				        if (z==0) {
				        strQuery = strQuery + "?";
				        } else {
				        strQuery = strQuery + ",?";
				        }
			        }
				    strQuery = strQuery + ",?)";
				    if ("Y".equals(debugYn) || "T".equals(debugYn))
			  		{
				    System.out.println(strQuery);
			  		}
					// The call is prepared again for each element, so the statement from the
					// previous element is closed first.
					if (cs != null) {
						cs.close();
					}
					cs = conn.prepareCall(strQuery);

					int j=1;
					int u=0;
					// With strField "NAME|AGE", strArrayField "X~2", fieldCnt 3 and outNum 4, the
					// call is name(?,?,?,?). Position 1 gets NAME, position 2 gets X, position 3
					// gets AGE, and position 4 is registered as the out parameter.
					for(int t=0; t<=fieldCnt; t++)
			        {

						if (j != outNum) {
							checks="N";
							inData="";
							for(int s=0;s<arVal1.length;s++)
				            {
								String[] arVal2 = arVal1[s].split("\\~");
								if (Integer.parseInt(arVal2[1])==j) {
									checks="Y";
									inData = arVal2[0].replace("^","");
									}
				            }
							if (checks=="Y")
							{


								// When db_info.isDate accepts the value after a 'T' is replaced by
								// a space, only its first 10 characters are bound.
								if (db_info.isDate(inData.replace("T"," "))==true)
								{
									inData = inData.substring(0,10);
								}
								cs.setString(j,inData);
								if ("Y".equals(debugYn) || "T".equals(debugYn))
						  		{
								System.out.println("j=["+j+"]["+inData+"]");
						  		}
							}
							else
							{

								if (db_info.isDate(arrParam[u].replace("T"," "))==true)
								{
									arrParam[u] = arrParam[u].substring(0,10);
								}
								cs.setString(j, arrParam[u].replace("^",""));
								if ("Y".equals(debugYn) || "T".equals(debugYn))
						  		{
								System.out.println("j=["+j+"]["+arrParam[u].replace("^","")+"]");
						  		}
								u=u+1;
							}

						}
						else {
							cs.registerOutParameter(j, -17);
							// Unlike the other prints, this line is printed whatever debugYn is.
							System.out.println("j=OUT_RETVAL");
							}
						j=j+1;


			        }

					// "T" performs a dry run that binds and prints every parameter but never
					// executes the call.
					if (!"T".equals(debugYn))
					{

						try {
				        cs.executeQuery();
				        } catch (SQLException ex) {
				        ex.printStackTrace();
				        if (cs != null) {
				            try {
				                cs.close();
				            } catch (SQLException e) {}
				            cs = null;
				        }
				        if (stmt != null) {
				            try {
				                stmt.close();
				            } catch (SQLException e) {}
				            stmt = null;
				        }
				        // Returning here skips every remaining element, and the SQLState goes back
				        // to the caller instead of "ok".
				        return ex.getSQLState();
					} catch (Exception ex) {
				        System.out.println("Exception: " + ex.getMessage());
					}
					}
					else {
						System.out.println("DON'T EXECUTE SQL!!");
						}

		        }

			 if ("Y".equals(debugYn) || "T".equals(debugYn))
			  		{
					System.out.println("****JSON checking End*****");
			  		}


			 	if (cs != null) {
		            try {
		                cs.close();
		            } catch (SQLException e) {}
		            cs = null;
		        }
		        if (stmt != null) {
		            try {
		                stmt.close();
		            } catch (SQLException e) {}
		            stmt = null;
		        }
			 	conn.close();
			 	return "ok";
		}

		if ("Y".equals(debugYn) || "T".equals(debugYn))
  		{
		System.out.println("****SP PARAMETER checking Start*****");
  		}
		// A single object is read with net.sf.json, and its values are bound without upper-casing.
		JSONObject jsondata = JSONObject.fromObject(jsonData);

		for(int x=0;x<arrfield.length;x++)
        {
        	arrParam[x]= jsondata.get(arrfield[x].replace("^","")) == null ? "" : jsondata.get(arrfield[x].replace("^","")).toString();
        	if ("Y".equals(debugYn) || "T".equals(debugYn))
	  		{
        	System.out.println("JSON Division : " + arrParam[x]);
	  		}
        }

		String strQuery = "call "+strSP+"(";
		for(int z=0;z<fieldCnt;z++)
        {
	        if (z==0) {
	        strQuery = strQuery + "?";
	        } else {
	        strQuery = strQuery + ",?";
	        }
        }
	    strQuery = strQuery + ",?)";
	    if ("Y".equals(debugYn) || "T".equals(debugYn))
  		{
	    System.out.println(strQuery);
  		}
		cs = conn.prepareCall(strQuery);

		int j=1;
		int u=0;
		for(int t=0; t<=fieldCnt; t++)
        {
			if (j != outNum) {
				checks="N";
				inData="";
				for(int s=0;s<arVal1.length;s++)
	            {
					String[] arVal2 = arVal1[s].split("\\~");
					if (Integer.parseInt(arVal2[1])==j) {
						checks="Y";
						inData = arVal2[0].replace("^","");
						}
	            }
				// Uses the same rule as the array path: a pinned value for this position takes
				// precedence, otherwise the next strField value is used.
				if (checks=="Y")
				{
					if (db_info.isDate(inData.replace("T"," "))==true)
					{
						inData = inData.substring(0,10);
					}
					cs.setString(j,inData);
					if ("Y".equals(debugYn) || "T".equals(debugYn))
					{
					System.out.println("j=["+j+"]["+inData+"]");
		  			}
				}
				else
				{
					if (db_info.isDate(arrParam[u].replace("T"," "))==true)
					{
						arrParam[u] = arrParam[u].substring(0,10);
					}
					cs.setString(j, arrParam[u].replace("^",""));
					if ("Y".equals(debugYn) || "T".equals(debugYn))
		  			{
					System.out.println("j=["+j+"]["+arrParam[u].replace("^","")+"]");
		  			}
					u=u+1;
				}

			} else {
				cs.registerOutParameter(j, -17);
				if ("Y".equals(debugYn) || "T".equals(debugYn))
		  		{
				System.out.println("j=OUT_RETVAL");
		  		}
			}
			j=j+1;

        }

		if (!"T".equals(debugYn))
		{
			try {
	        cs.executeQuery();
	        } catch (SQLException ex) {

	        System.out.println("SQLException " + ex.getMessage());
	        System.out.println("SQLState " + ex.getSQLState());
	        System.out.println("VendorError " + ex.getErrorCode());
	        // The finally block below still closes cs, stmt and conn before this SQLState reaches
	        // the caller.
	        return ex.getSQLState();
		} catch (Exception ex) {
	        System.out.println("Exception: " + ex.getMessage());

	      } finally {

	        if (cs != null) {
	            try {
	                cs.close();
	            } catch (SQLException e) {}
	            cs = null;
	        }
	        if (stmt != null) {
	            try {
	                stmt.close();
	            } catch (SQLException e) {}
	            stmt = null;
	        }
	        conn.close();
	      }
		}
		else {
			// In a dry run nothing is executed, but the statements and the connection are still
			// closed.
			System.out.println("DON'T EXECUTE SQL!!");
			if (cs != null) {
	            try {
	                cs.close();
	            } catch (SQLException e) {}
	            cs = null;
	        }
	        if (stmt != null) {
	            try {
	                stmt.close();
	            } catch (SQLException e) {}
	            stmt = null;
	        }
	        conn.close();
		}
		if ("Y".equals(debugYn) || "T".equals(debugYn))
  		{
		System.out.println("****SP PARAMETER checking END*****");
  		}
        return "ok";
		} finally {
			// Runs on every exit, including a parse or cast failure that happens before any
			// statement is created.
			conn.close();
		}
}


}
