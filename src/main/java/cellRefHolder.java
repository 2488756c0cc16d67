/**
 * Implementers take an integer code through setComError and expose an hmiList via getList.
 */
public interface cellRefHolder {
public void setComError(int code);
public hmiList getList();
}
