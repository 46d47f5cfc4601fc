/*
 * Hands out JDBC connections to the management database from a lazily created singleton,
 * optionally blocking callers until that database can be reached. The constructor probes once with
 * a pool connection to set the online and connected flags. getConnection takes a raw connection
 * from getBareConnection, optionally wraps it, then turns off autocommit and applies the network
 * timeout, client info and SQL trace. When waitOnline is set, callers wait on the factory monitor
 * until setOnline (local database only) and a background PollingThread mark it connected. A failed
 * fetch calls setOffline and the wait starts over.
 */
package oracle.cha.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class ConnectionFactory
{

  private static final Logger logger = Logger
      .getLogger(ConnectionFactory.class.getName());

  /**
   * Between failed polling attempts the delay starts at MIN and doubles until it reaches MAX.
   */
  private static final long MIN_POLL_INTERVAL_MS = 30000; // 30 seconds
  private static final long MAX_POLL_INTERVAL_MS = 300000;// 5 minutes

  private static ConnectionFactory connFactory = null;
  private static boolean waitOnline = false;
  private static boolean defaultAutoRecovery = false;
  /**
   * Read once at class load; "true" in any letter case enables session tracing.
   */
  private static boolean sqlTrace =
      "true".equalsIgnoreCase(System.getenv("ORA_CHA_SQL_TRACE"));
  /**
   * Zero means getConnection sets no network timeout.
   */
  private static int networkTimeoutMS = 0;
  /**
   * networkTimeoutMS only becomes nonzero through setNetworkTimeout, which also creates this
   * executor, so getConnection never passes null to setNetworkTimeout.
   */
  private static ExecutorService executor;
  private static String module;
  private static String action;


  public static void setWaitOnline(boolean b)
  {
    waitOnline = b;
  }

  public static void setModule(String moduleIn)
  {
    module = moduleIn;
  }

  public static void setAction(String actionIn)
  {
    action = actionIn;
  }

  public static void setNetworkTimeout(int timeout)
  {
    networkTimeoutMS = timeout;

    if (executor == null)
    {
      executor = Executors.newCachedThreadPool();
    }
  }

  public static void setDefaultAutoRecovery(boolean b)
  {
    defaultAutoRecovery = b;
  }

  /**
   * The class lock ensures concurrent first calls build only one instance, so the constructor's
   * probe runs once.
   */
  public synchronized static ConnectionFactory getInstance()
  {
    if (connFactory == null)
    {
      connFactory = new ConnectionFactory();
    }

    return connFactory;
  }

  private volatile ConnectionPool pool;
  private volatile boolean online = false;
  private volatile boolean connected = false;
  private boolean remoteDB;
  private volatile PollingThread pollingThread;
  /**
   * Set when the polling thread stops on a RuntimeException; waitOnline rethrows it to callers
   * still waiting.
   */
  private volatile RuntimeException rex;

  private ConnectionFactory()
  {
    try
    {
      remoteDB = new CHAMgmtdbUtil().isRemote();
    } catch (SoftwareModuleException | NotExistsException e)
    {
      logger.log(Level.SEVERE, e.toString(), e);
      // Treating a failed lookup as remote makes waitOnline skip waiting for setOnline and go
      // straight to polling.
      remoteDB = true;
    }

    try
    {
      pool = new ConnectionPool();

      // just to check that database is online
      Connection conn = pool.getConnection();
      conn.close();
      online = true;
      connected = true;
    } catch (SQLException e)
    {
      // Leaving pool null lets getBareConnection or the polling thread build a fresh pool later.
      if (pool != null)
      {
        pool.close();
        pool = null;
      }

      logger.log(Level.INFO, e.toString(), e);
      logger.log(Level.INFO, "mgmtdb is not online.");
    }
  }

  public boolean isRemoteDB()
  {
    return remoteDB;
  }

  public Connection getConnection() throws SQLException
  {
    return getConnection(defaultAutoRecovery);
  }

  public Connection getConnection(boolean autoRecovery) throws SQLException
  {
    Connection conn = getBareConnection();

    if (autoRecovery)
    {
      conn = ConnectionProxy.newInstance(conn);
    }

    // If any setup step fails, the connection is closed before rethrowing so it is not leaked to
    // the caller.
    try
    {
      conn.setAutoCommit(false);

      if (networkTimeoutMS != 0)
      {
        conn.setNetworkTimeout(executor, networkTimeoutMS);
      }

      if (module != null)
      {
        conn.setClientInfo("OCSID.MODULE", module);
      }

      if (action != null)
      {
        conn.setClientInfo("OCSID.ACTION", action);
      }

      if (sqlTrace)
      {
        // Event 10046 at level 12 is Oracle's extended SQL trace, kept for the life of the
        // session.
        Statement stmt = conn.createStatement();
        stmt
            .execute("ALTER SESSION SET events '10046 trace name context forever, level 12'");
        stmt.close();
      }
    } catch (SQLException e)
    {
      conn.close();
      throw e;
    }

    return conn;
  }

  /**
   * With waitOnline false, the first SQLException reaches the caller; otherwise the factory goes
   * offline and the loop waits for reconnection before trying again.
   */
  synchronized Connection getBareConnection() throws SQLException
  {
    while (true)
    {
      if (waitOnline)
      {
        waitOnline();
      }

      try
      {
        if (pool == null)
        {
          pool = new ConnectionPool();
        }

        return pool.getConnection();
      } catch (SQLException e)
      {
        logger.info(e.getErrorCode() + ": " + e.toString());

        if (!waitOnline)
        {
          throw e;
        }

        setOffline();
      }
    }
  }

  private synchronized void waitOnline()
  {
    logger.finest("entered");

    // Once connected, callers return at once without touching the polling thread.
    if (connected)
    {
      return;
    }

    if (!remoteDB)
    {
      while (!online)
      {
        logger.finest("waiting");

        try
        {
          // wait releases the monitor so setOnline can run and wake this loop; interrupts are only
          // logged and waiting continues.
          wait();
        } catch (InterruptedException e)
        {
          logger.log(Level.WARNING, e.toString(), e);
        }
      }
    }

    // Reached only when online (or remote); waiting then lasts until setConnected(true) or a
    // stored RuntimeException.
    startPolling();

    while (!connected)
    {
      logger.finest("connecting");

      try
      {
        wait();

        if (rex != null)
        {
          throw rex;
        }
      } catch (InterruptedException e)
      {
        logger.log(Level.WARNING, e.toString(), e);
      }
    }
  }

  private synchronized void setConnected(boolean isConnected)
  {
    logger.info("connected: " + isConnected);
    connected = isConnected;
    notifyAll();
  }

  public synchronized void setOnline()
  {
    logger.finest("entered");

    if (!online)
    {
      logger.info("online");
      online = true;
      notifyAll();
    }
  }

  /**
   * connected is always cleared, but the pool is closed only when the factory was online.
   */
  public synchronized void setOffline()
  {
    logger.finest("entered");
    setConnected(false);

    if (online)
    {
      logger.info("offline");
      online = false;

      if (pool != null)
      {
        pool.close();
        pool = null;
      }
    }
  }

  private synchronized void startPolling()
  {
    if (pollingThread == null)
    {
      // Clearing rex keeps an error from an earlier poller from aborting a new wait.
      rex = null;
      pollingThread = new PollingThread();
      pollingThread.start();
    }
  }

  private class PollingThread extends Thread
  {
    @Override
    public void run()
    {
      try
      {
        connect();
      } finally
      {
        // Clearing the field on any exit lets a later waitOnline start a new poller.
        pollingThread = null;
      }
    }

    private void connect()
    {
      long interval = MIN_POLL_INTERVAL_MS;

      while (true)
      {
        try
        {
          logger.info("connecting to mgmtdb");

          // closes the pool of an earlier attempt or of setOffline()
          if (pool != null)
          {
            pool.close();
          }

          pool = new ConnectionPool();

          // just to check that mgmtdb is online
          Connection conn = pool.getConnection();
          conn.close();
          setConnected(true);
          logger.info("connected to mgmtdb");
          break;
        } catch (SQLException e)
        {
          logger.info("unable to connect to mgmtdb: " + e);
          logger.log(Level.FINE, e.toString(), e);

          // An interrupt during an attempt ends polling without marking the factory connected, so
          // waiters keep blocking.
          if (isInterrupted())
          {
            break;
          }
        } catch (RuntimeException e)
        {
          logger.log(Level.SEVERE, e.toString(), e);
          rex = e;
          // wake up the callers waiting in waitOnline()
          synchronized (ConnectionFactory.this)
          {
            ConnectionFactory.this.notifyAll();
          }
          break;
        }

        try
        {
          Thread.sleep(interval);
        } catch (InterruptedException e)
        {
          break;
        }

        // Delays run 30, 60, 120, 240 seconds; the next doubling (480) is capped at 300, which
        // then repeats.
        if (interval < MAX_POLL_INTERVAL_MS)
        {
          interval = Math.min(interval * 2, MAX_POLL_INTERVAL_MS);
        }
      }
    }

  }
}
