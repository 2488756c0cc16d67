// Stand-in for the browser that hosts the hmiV applet (no applet host runs on Java 17):
//   java -cp "target/classes:target/dependency/*" stubs/AppletViewer.java web/main.html
// It reads the <param name=".." value=".."> of the page's <applet> tag, hands them to hmiV
// through an AppletStub and an AppletContext, puts the applet in a window, calls init(), shows
// the window and calls start(); closing the window calls stop() and destroy().

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletViewer implements AppletStub, AppletContext {
    static final Pattern PARAM = Pattern.compile(
        "<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    Map<String, String> params = new HashMap<>();
    URL documentBase, codeBase;

    public static void main(String[] args) throws Exception {
        Applet applet = new hmiV();
        show(applet, args[0]);
        applet.start();
    }

    // Runs the applet on the page as far as the browser does before start(): init(), then the window
    public static JFrame show(Applet applet, String page) throws Exception {
        AppletViewer viewer = new AppletViewer();
        File file = new File(page).getAbsoluteFile();
        viewer.documentBase = file.toURI().toURL();
        viewer.codeBase = file.getParentFile().toURI().toURL();
        Matcher m = PARAM.matcher(Files.readString(file.toPath()));
        while (m.find()) {
            viewer.params.put(m.group(1).toLowerCase(), m.group(2));
        }
        applet.setStub(viewer);
        applet.init();
        JFrame frame = new JFrame(page);
        SwingUtilities.invokeAndWait(() -> {
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    applet.stop();
                    applet.destroy();
                }
            });
            frame.add(applet);
            frame.setSize(900, 700);
            frame.setVisible(true);
        });
        return frame;
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status) { System.out.println("showStatus " + status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
