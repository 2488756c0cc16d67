/*
 * Declares the operations each communication link provides: keyed value writes, setup through
 * init, init2 and open, shutdown, connection and host-error status, and trend and alarm queries
 * that fill a Vector.
 */
import java.util.Vector;

// Declaration of common functions of all communication interfaces

public interface hmiCommunicationInterface {
public void putVal(String key, double value);
public void tPutVal(String key, boolean value);
public void init(hmiList2 list);
public void open();
public void init2(hmiV list);
public void getValTab(hmiV Vdata);
public void destroy();
public void stop();
public boolean isCIConnected();
public int getHostError();
public String getTrendData(String id, String rights, Vector data, int sizeY);
public void getAlarmMessages(String lang, Vector data, int sizeY);
}
