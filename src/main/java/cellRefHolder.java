public interface cellRefHolder {
public void setComError(int aChar);
public hmiList getList();
}
