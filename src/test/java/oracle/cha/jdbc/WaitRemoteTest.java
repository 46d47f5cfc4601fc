/*
 * Checks that for a remote mgmtdb a waiting factory hands out connections without setOnline. It
 * also checks that after setOffline a new connection works and is the server's only session.
 */
package oracle.cha.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class WaitRemoteTest
{
  @Test
  void remoteMgmtdbIsWaitedForWithoutSetOnline() throws Exception
  {
    Mgmtdb.configure(true);
    ConnectionFactory.setWaitOnline(true);
    ConnectionFactory factory = ConnectionFactory.getInstance();
    // Remote comes from remote=true in the settings file that configure wrote.
    assertTrue(factory.isRemoteDB());
    Mgmtdb.start();

    try (Connection conn = factory.getConnection())
    {
      assertTrue(conn.isValid(1));
    }

    // Not online, so setOffline() leaves the pool to the next poll to close.
    factory.setOffline();
    Thread.sleep(500); // lets the first polling thread end

    try (Connection conn = factory.getConnection(); ResultSet rs = conn.createStatement()
        .executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"))
    {
      rs.next();
      // A count of 1 means no other session, such as an idle pooled one, is still open beside this
      // connection.
      assertEquals(1, rs.getInt(1));
    } finally
    {
      Mgmtdb.stop();
    }
  }
}
