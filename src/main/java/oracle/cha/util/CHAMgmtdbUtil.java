package oracle.cha.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

/**
 * Tells where mgmtdb is, from the properties file named by the system property mgmtdb.config
 * (default mgmtdb.properties in the working directory): url, user, password and remote.
 */
public class CHAMgmtdbUtil
{
  private final Properties props = new Properties();

  public CHAMgmtdbUtil() throws SoftwareModuleException, NotExistsException
  {
    Path file = Path.of(System.getProperty("mgmtdb.config", "mgmtdb.properties"));

    if (!Files.exists(file))
    {
      throw new NotExistsException("mgmtdb settings not found: " + file.toAbsolutePath());
    }

    try (InputStream in = Files.newInputStream(file))
    {
      props.load(in);
    } catch (IOException e)
    {
      throw new SoftwareModuleException(e);
    }
  }

  /**
   * True when mgmtdb runs outside this cluster, so nothing here calls setOnline() for it.
   */
  public boolean isRemote()
  {
    return Boolean.parseBoolean(props.getProperty("remote"));
  }

  public String getProperty(String key)
  {
    return props.getProperty(key);
  }
}
