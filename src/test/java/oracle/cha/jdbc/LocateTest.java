/*
 * Checks what happens when the mgmtdb settings can't be found or read. A missing file makes the
 * factory report a remote database and refuse connections. A directory given as the settings file
 * makes CHAMgmtdbUtil throw SoftwareModuleException.
 */
package oracle.cha.jdbc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cluster.common.SoftwareModuleException;

class LocateTest
{
  @Test
  void withoutSettingsMgmtdbIsRemoteAndUnreachable()
  {
    System.setProperty("mgmtdb.config", "no-such-mgmtdb.properties");
    assertTrue(ConnectionFactory.getInstance().isRemoteDB());
    assertThrows(SQLException.class, () -> ConnectionFactory.getInstance().getConnection());
  }

  @Test
  void unreadableSettingsAreSoftwareModuleException() throws Exception
  {
    // A directory passes the existence check, but reading it as a stream fails with IOException,
    // which the constructor wraps.
    System.setProperty("mgmtdb.config", Files.createTempDirectory("mgmtdb").toString());
    assertThrows(SoftwareModuleException.class, () -> new CHAMgmtdbUtil());
  }
}
