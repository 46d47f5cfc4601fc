package oracle.cha.jdbc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class WaitRemoteTest
{
  @Test
  void remoteMgmtdbIsWaitedForWithoutSetOnline() throws Exception
  {
    Mgmtdb.configure(true);
    ConnectionFactory.setWaitOnline(true);
    ConnectionFactory factory = ConnectionFactory.getInstance();
    assertTrue(factory.isRemoteDB());
    Mgmtdb.start();

    try (Connection conn = factory.getConnection())
    {
      assertTrue(conn.isValid(1));
    } finally
    {
      Mgmtdb.stop();
    }
  }
}
