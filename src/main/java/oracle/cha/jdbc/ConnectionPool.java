/*
 * Hands out JDBC connections from a DBCP2 BasicDataSource whose url, user and password come from
 * the mgmtdb settings file read through CHAMgmtdbUtil. The constructor sets up the pool once,
 * getConnection draws from it, and close shuts it down.
 */
package oracle.cha.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.dbcp2.BasicDataSource;

import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

/**
 * A pool of connections to mgmtdb at the url, user and password that CHAMgmtdbUtil reads.
 */
public class ConnectionPool
{
  private static final Logger logger = Logger
      .getLogger(ConnectionPool.class.getName());

  private final BasicDataSource dataSource = new BasicDataSource();

  public ConnectionPool() throws SQLException
  {
    try
    {
      CHAMgmtdbUtil util = new CHAMgmtdbUtil();
      dataSource.setUrl(util.getProperty("url"));
      dataSource.setUsername(util.getProperty("user"));
      dataSource.setPassword(util.getProperty("password"));
    } catch (SoftwareModuleException | NotExistsException e)
    {
      // A missing or unreadable settings file reaches the caller as SQLException, so callers
      // handle one exception type.
      throw new SQLException(e.toString(), e);
    }
  }

  public Connection getConnection() throws SQLException
  {
    return dataSource.getConnection();
  }

  public void close()
  {
    try
    {
      dataSource.close();
    } catch (SQLException e)
    {
      // A failed shutdown is only logged, so close never throws.
      logger.log(Level.WARNING, e.toString(), e);
    }
  }
}
