// Stand-in for the cluster software's exception of this name, which can't be had here.
package oracle.cluster.common;

public class SoftwareModuleException extends Exception
{
  public SoftwareModuleException(Throwable cause)
  {
    super(cause);
  }
}
