// Stand-in for the cluster software's exception of this name, which can't be had here.
package oracle.cluster.util;

public class NotExistsException extends Exception
{
  public NotExistsException(String message)
  {
    super(message);
  }
}
