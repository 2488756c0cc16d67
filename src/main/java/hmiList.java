/*
 * Declares what a GUI element can ask of its host: a keyed Hashtable with string and typed
 * setters, document navigation, trends, blink state, access rights, images, page and table
 * identifiers, and point counts.
 */
import java.awt.Image;
import java.util.Hashtable;

// basic interface for gui element to get data from applet

interface hmiList {

/**
 * cellRef reads non-numeric addresses from this table and treats a null table as error 4.
 */
public Hashtable getHash();
public void put(String key, String value);
public void putVal(String key, double value);
public void tPutVal(String key, boolean value);
public void showDocument(String url);
public void showDocument(String url, String okno);
public String get(String key);
public void callTrend();
public boolean getBlink();
public boolean getRights(int right);
public Image getImage(String Name);
public int getPageType();
public int getTableNum();
public int getPointCount();
public int getID();

public int getDIC();
public int getDOC();
public int getAIC();
public int getAOC();

} ;
