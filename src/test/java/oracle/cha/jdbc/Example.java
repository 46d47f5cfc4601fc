/*
 * Shows the calling order: set module and action, take a connection, create a table, insert two
 * rows with one reused prepared statement, commit, then print the rows ordered by id.
 */
package oracle.cha.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Gets a connection to mgmtdb, writes two rows and reads them back.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    ConnectionFactory.setModule("example");
    ConnectionFactory.setAction("write and read");

    try (Connection conn = ConnectionFactory.getInstance().getConnection())
    {
      conn.createStatement().execute("CREATE TABLE node (id INT, name VARCHAR(30))");

      try (PreparedStatement insert = conn.prepareStatement("INSERT INTO node VALUES (?, ?)"))
      {
        insert.setInt(1, 1);
        insert.setString(2, "alpha");
        insert.executeUpdate();
        // Both parameters are set again before the second executeUpdate, so the second row is 2,
        // "beta".
        insert.setInt(1, 2);
        insert.setString(2, "beta");
        insert.executeUpdate();
      }

      // The explicit commit matters because ConnectionTest expects these connections to have
      // autocommit off.
      conn.commit();

      try (ResultSet rs = conn.createStatement().executeQuery("SELECT id, name FROM node ORDER BY id"))
      {
        while (rs.next())
        {
          // Prints "1 alpha" then "2 beta".
          System.out.println(rs.getInt(1) + " " + rs.getString(2));
        }
      }
    }
  }
}
