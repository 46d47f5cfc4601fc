package oracle.cha.jdbc;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.h2.tools.Server;

/**
 * The stand-in mgmtdb for tests: H2's TCP server on a free loopback port, which a test stops and
 * starts to take mgmtdb offline and back.
 */
class Mgmtdb
{
  private static String port;
  private static Server server;

  /** Writes the settings file and points mgmtdb.config at it, before the first getInstance(). */
  static void configure(boolean remote) throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = String.valueOf(socket.getLocalPort());
    }

    File file = File.createTempFile("mgmtdb", ".properties");
    file.deleteOnExit();

    try (FileWriter out = new FileWriter(file))
    {
      out.write("url=jdbc:h2:tcp://127.0.0.1:" + port
          + "/mem:mgmtdb;MODE=Oracle;DB_CLOSE_DELAY=-1\nuser=sa\npassword=\nremote=" + remote
          + "\n");
    }

    System.setProperty("mgmtdb.config", file.getPath());
  }

  static void start() throws Exception
  {
    server = Server.createTcpServer("-tcpPort", port, "-ifNotExists").start();
  }

  static void stop()
  {
    server.stop();
  }
}
