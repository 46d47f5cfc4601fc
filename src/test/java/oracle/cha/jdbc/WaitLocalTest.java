/*
 * Checks that, with waiting on for a local mgmtdb, getConnection blocks until setOnline is called,
 * and blocks again after setOffline until the next setOnline.
 */
package oracle.cha.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class WaitLocalTest
{
  @Test
  void waitsForMgmtdbAndSetOnline() throws Exception
  {
    Mgmtdb.configure(false);
    ConnectionFactory.setWaitOnline(true);
    ConnectionFactory factory = ConnectionFactory.getInstance();
    // Runs on its own thread because the call is expected to block.
    Future<Connection> waiting = Executors.newSingleThreadExecutor()
        .submit(() -> factory.getConnection());
    Mgmtdb.start();

    try
    {
      // The server is already up, so the timeout shows that getConnection waits for setOnline, not
      // for the server.
      assertThrows(TimeoutException.class, () -> waiting.get(1, TimeUnit.SECONDS));
      factory.setOnline();
      assertTrue(waiting.get(10, TimeUnit.SECONDS).isValid(1));

      // After setOffline, a new getConnection must block again until the second setOnline.
      factory.setOffline();
      Future<Connection> again = Executors.newSingleThreadExecutor()
          .submit(() -> factory.getConnection());
      assertThrows(TimeoutException.class, () -> again.get(1, TimeUnit.SECONDS));
      factory.setOnline();
      assertTrue(again.get(10, TimeUnit.SECONDS).isValid(1));
    } finally
    {
      Mgmtdb.stop();
    }
  }
}
