/*
 * Tests connections against the H2 server from Mgmtdb, set up as a local mgmtdb, with module and
 * action names given to ConnectionFactory. assertWorks checks that a connection answers a query
 * and has autocommit off and the module and action as client info. The tests cover a plain
 * connection, failure to connect while the server is stopped, and a connection from
 * getConnection(true) that should survive a server restart.
 */
package oracle.cha.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionTest
{
  @BeforeAll
  static void startMgmtdb() throws Exception
  {
    // configure must come before start, because it picks the port that start listens on.
    Mgmtdb.configure(false);
    Mgmtdb.start();
    ConnectionFactory.setModule("test module");
    ConnectionFactory.setAction("test action");
    assertFalse(ConnectionFactory.getInstance().isRemoteDB());
  }

  @AfterAll
  static void stopMgmtdb()
  {
    Mgmtdb.stop();
  }

  static void assertWorks(Connection conn) throws SQLException
  {
    // The query comes first: it is the call that reaches the server.
    ResultSet rs = conn.prepareStatement("SELECT 1 FROM DUAL").executeQuery();
    rs.next();
    assertEquals(1, rs.getInt(1));
    assertFalse(conn.getAutoCommit());
    assertEquals("test module", conn.getClientInfo("OCSID.MODULE"));
    assertEquals("test action", conn.getClientInfo("OCSID.ACTION"));
  }

  @Test
  void connectionIsSetUpAndFailsWhileMgmtdbIsDown() throws Exception
  {
    try (Connection conn = ConnectionFactory.getInstance().getConnection())
    {
      assertWorks(conn);
    }

    Mgmtdb.stop();

    try
    {
      assertThrows(SQLException.class, () -> ConnectionFactory.getInstance().getConnection());
    } finally
    {
      // Restarting in finally leaves the server up for later tests even if the assertion fails.
      Mgmtdb.start();
    }
  }

  @Test
  void autoRecoveryReconnectsAndReplaysSettings() throws Exception
  {
    Connection conn = ConnectionFactory.getInstance().getConnection(true);
    Mgmtdb.stop();
    // The restart breaks the link under conn. The query in assertWorks then meets a lost link, and
    // the later checks confirm that the replayed settings took hold.
    Mgmtdb.start();
    assertWorks(conn);
  }
}
