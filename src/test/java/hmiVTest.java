/*
 * A Modbus/TCP slave is started once on loopback port 502 through ModbusDevice, and its process
 * image is kept in a static field. The tests write DI, coil, AI and AO points straight into that
 * image, then open a page with AppletViewer.show. Each test drives a single poll by calling
 * update__ and checks cell texts, indicator colours, and the points that clicks or Enter write
 * back. After each test a WINDOW_CLOSING event makes the viewer call stop and destroy, while the
 * module and its points live on into the next test.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// hmiV on the pages in web/, hosted by stubs/AppletViewer, talking through hmiModbusCI to
// stubs/ModbusDevice on 127.0.0.1:502; each test drives a poll itself with update__

public class hmiVTest {
    /**
     * Shared by every test, and points set by one test stay set, so each test sets every point it
     * asserts on.
     */
    static SimpleProcessImage module;
    /**
     * JUnit builds a new test object per test, so each test gets a fresh hmiV whose fields, such
     * as port, can be set before open runs init.
     */
    hmiV v = new hmiV();
    JFrame frame;

    @BeforeClass
    public static void startModule() throws Exception {
        ModbusDevice.main(new String[0]);
        module = (SimpleProcessImage)ModbusCoupler.getReference().getProcessImage();
        // The probe connection is closed at once; after the 52nd failed try, about five seconds of
        // sleeps, the last IOException is rethrown.
        for (int tries = 0; ; tries++) {   // the listener binds its port in its own thread
            try { new Socket(InetAddress.getLoopbackAddress(), 502).close(); return; }
            catch (IOException e) { if (tries > 50) throw e; Thread.sleep(100); }
        }
    }

    @After
    public void closeWindow() throws Exception {
        // Sent on the event thread and waited for, so the viewer's stop and destroy have finished
        // before the next test starts.
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    void open(String page) throws Exception {
        open(Path.of("web", page));
    }

    void open(Path page) throws Exception {
        // show runs init and shows the window but never calls start, which leaves the tests to
        // poll with update__.
        frame = AppletViewer.show(v, page.toString());
    }

    // a module that takes each connection and closes it at once
    static ServerSocket dropping() throws IOException {
        // Port 0 lets the system pick a free port, which a test reads back with getLocalPort.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // The loop ends when accept throws, as it does once the try-with-resources closes the
            // server.
            try { for (;;) server.accept().close(); } catch (IOException e) { }
        }).start();
        return server;
    }

    /**
     * The casts reach the setters of the Simple classes that ModbusDevice puts in the image, since
     * the image hands back its inputs by their read-only types.
     */
    static void di(int n, boolean b) { ((SimpleDigitalIn)module.getDigitalIn(n)).set(b); }
    static void coil(int n, boolean b) { module.getDigitalOut(n).set(b); }
    static void ai(int n, int value) { ((SimpleInputRegister)module.getInputRegister(n)).setValue(value); }
    static void ao(int n, int value) { module.getRegister(n).setValue(value); }

    /**
     * A cell that is neither a button nor a text field must be a String, or the cast throws
     * ClassCastException.
     */
    static String text(JTable t, int row, int col) {
        Object cell = t.getValueAt(row, col);
        if (cell instanceof JButton) return ((JButton)cell).getText();
        if (cell instanceof JTextField) return ((JTextField)cell).getText();
        return (String)cell;
    }

    // a mouse click on a cell, as the user gives it: the table hands it to the cell's component
    static void click(JTable t, int row, int col) throws Exception {
        // The click lands in the cell's centre; a cell at x 200 and 100 wide is clicked at x 250.
        Rectangle r = t.getCellRect(row, col, false);
        SwingUtilities.invokeAndWait(() -> {
            // Press and release go out in one event-thread task, so the component has handled the
            // click before the test asserts.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                t.dispatchEvent(new MouseEvent(t, id, 0, InputEvent.BUTTON1_DOWN_MASK,
                    r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    @Test
    public void mainPageShowsTheModuleValues() throws Exception {
        // On the main page, row i of table 0 is counter i; ai(33, 5) is counter 1, di(81) its high
        // latch and di(162) the low latch of counter 2.
        di(0, false); di(1, true); di(81, true); di(82, false); di(161, false); di(162, true); ai(33, 5);
        coil(0, false); coil(3, true); ai(2, 512); ao(1, 300);
        open("main.html");
        // Each of the four tables has four rows before any poll.
        for (int t = 0; t < 4; t++) assertEquals(4, v.table[t].getRowCount());
        assertEquals("Stop", v.bt1.getText());
        // The preferred size comes from the loaded image through ImageIcon.
        assertEquals(new Dimension(360, 48), v.im.getPreferredSize());
        assertTrue(v.im.isShowing());
        // A null argument is enough to run one poll.
        v.update__(null);
        assertEquals("OFF", text(v.table[0], 0, 2));
        assertEquals("ON", text(v.table[0], 1, 2));
        assertEquals("5", text(v.table[0], 1, 3));
        assertEquals("ON", text(v.table[0], 1, 4));
        assertEquals("OFF", text(v.table[0], 2, 4));
        assertEquals("OFF", text(v.table[0], 1, 5));
        assertEquals("ON", text(v.table[0], 2, 5));
        assertEquals("OFF", text(v.table[1], 0, 2));
        assertEquals("ON", text(v.table[1], 3, 2));
        assertEquals("512", text(v.table[2], 2, 2));
        assertEquals("300", text(v.table[3], 1, 2));
        assertEquals(Color.GREEN, v.OKtxtField.getBackground());
        assertNotEquals(Color.RED, v.NGtxtField.getBackground());
    }

    @Test
    public void buttonsAndFieldsWriteTheModule() throws Exception {
        coil(2, false); coil(82, false); ao(0, 0);
        open("main.html");
        v.update__(null);
        // The first click sets coil 2; the second, made once the poll shows ON, clears it.
        click(v.table[1], 2, 2);
        assertTrue(module.getDigitalOut(2).isSet());
        v.update__(null);
        assertEquals("ON", text(v.table[1], 2, 2));
        click(v.table[1], 2, 2);
        assertFalse(module.getDigitalOut(2).isSet());
        // Row 0, column 3 is counter 0's clear coil, DO(82 + 0).
        click(v.table[0], 0, 3);
        assertTrue(module.getDigitalOut(82).isSet());
        click(v.table[3], 0, 2);
        // After the click, the field in the cell is also the table's editor component.
        JTextField field = (JTextField)v.table[3].getValueAt(0, 2);
        assertSame(field, v.table[3].getEditorComponent());
        // postActionEvent fires the field's action as Enter would, and the value is written to
        // holding register 0.
        SwingUtilities.invokeAndWait(() -> { field.setText("4321"); field.postActionEvent(); });
        assertEquals(4321, module.getRegister(0).getValue());
    }

    @Test
    public void stopClosesAndStartReconnects() throws Exception {
        open("main.html");
        // doClick runs on the event thread; Stop closes the connection and relabels the button
        // Start.
        SwingUtilities.invokeAndWait(v.bt1::doClick);
        assertEquals("Start", v.bt1.getText());
        assertFalse(v.comInt.isCIConnected());
        v.update__(null);
        assertEquals(Color.RED, v.NGtxtField.getBackground());
        v.comInt.getValTab(v);   // a poll already past its connection check when Stop was pressed
        assertEquals(1, v.comInt.getHostError());
        SwingUtilities.invokeAndWait(v.bt1::doClick);
        assertEquals("Stop", v.bt1.getText());
        assertTrue(v.comInt.isCIConnected());
        v.update__(null);
        assertEquals(Color.GREEN, v.OKtxtField.getBackground());
        assertNotEquals(Color.RED, v.NGtxtField.getBackground());
    }

    @Test
    public void pointsPageShowsAndWritesItsPoints() throws Exception {
        coil(1, true); coil(2, false); di(1, true); ai(0, 640); ao(3, 55);
        open("points.html");
        // Both row counts and the "Wrong Ch" text come from the page alone, before any poll.
        assertEquals(10, v.table[0].getRowCount());
        assertEquals(2, v.table[1].getRowCount());
        assertEquals("Wrong Ch", text(v.table[1], 1, 3));
        v.update__(null);
        assertEquals("ON", text(v.table[0], 1, 3));
        assertEquals("ON", text(v.table[0], 3, 3));
        assertEquals("640", text(v.table[0], 4, 3));
        assertEquals("55", text(v.table[1], 0, 3));
        assertEquals("OFF", text(v.table[0], 8, 3));
        click(v.table[0], 8, 3);
        assertTrue(module.getDigitalOut(2).isSet());
    }

    @Test
    public void pairPageShowsCoilsAndRegistersFromItsStart() throws Exception {
        coil(2, true); coil(3, false); ao(1, 11); ao(3, 33);
        open("pair.html");
        v.update__(null);
        // Rows start at the page's first point: coil rows 0 and 1 are coils 2 and 3, and register
        // rows 0 and 2 are AO1 and AO3.
        assertEquals("ON", text(v.table[0], 0, 3));
        assertEquals("OFF", text(v.table[0], 1, 3));
        assertEquals("11", text(v.table[1], 0, 3));
        assertEquals("33", text(v.table[1], 2, 3));
    }

    @Test
    public void pairPageWithRegistersOnlyShowsThemAndMarksADroppedModule() throws Exception {
        Path page = Files.createTempFile("pair", ".html");
        // Dropping every line that mentions DOtype leaves a page without a coil table, so table[0]
        // stays null.
        Files.writeString(page, Files.readString(Path.of("web/pair.html")).replaceAll(".*DOtype.*\n", ""));
        try (ServerSocket dropping = dropping()) {
            // Set before open, so the connection made during init goes to the dropping server.
            v.port = dropping.getLocalPort();
            open(page);
            assertNull(v.table[0]);
            assertEquals(3, v.table[1].getRowCount());
            v.update__(null);
            assertEquals(Color.RED, v.NGtxtField.getBackground());
        }
    }

    @Test
    public void unreachableModuleIsAbnormal() throws Exception {
        // Binding and closing at once yields a port with nothing listening on it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            v.port = free.getLocalPort();
        }
        open("main.html");
        assertFalse(v.comInt.isCIConnected());
        assertEquals(1, v.comInt.getHostError());
        v.update__(null);
        assertEquals(Color.RED, v.NGtxtField.getBackground());
        // After Stop and Start against an unreachable module, the test expects the list entry to
        // be reset to "?".
        v.put("level", "5");
        SwingUtilities.invokeAndWait(v.bt1::doClick);
        SwingUtilities.invokeAndWait(v.bt1::doClick);
        assertEquals("?", v.get("level"));
    }

    @Test
    public void failingModuleCountsErrorsAndReconnects() throws Exception {
        try (ServerSocket dropping = dropping()) {
            v.port = dropping.getLocalPort();
            open("main.html");
            hmiModbusCI ci = (hmiModbusCI)v.comInt;
            // After a poll that fails, the test expects a new connection object and a connected
            // state.
            Object first = ci.MasterConn;
            v.update__(null);
            assertEquals(Color.RED, v.NGtxtField.getBackground());
            assertNotSame(first, ci.MasterConn);
            assertTrue(ci.isCIConnected());
        }
    }

    @Test
    public void cellRefReadsLiteralsAndNamesAndReportsErrors() throws Exception {
        open("main.html");
        // A one-element array lets the anonymous holder record the last error code.
        int[] error = {0};
        cellRefHolder holder = new cellRefHolder() {
            public void setComError(int code) { error[0] = code; }
            public hmiList getList() { return v; }
        };
        assertEquals(12.5, new cellRef("12.5", holder, false).getNum(), 0);
        // "0x1F" is read as hex, giving 31.
        assertEquals(31, new cellRef("0x1F", holder, false).getInt());
        // The name is looked up on each getNum, so a value put after construction is still seen.
        cellRef level = new cellRef("level", holder, false);
        v.put("level", "42");
        assertEquals(42, level.getNum(), 0);
        assertEquals(0, error[0]);
        // Each mark and the code it should set go pairwise: "?" 3, "??" 4, "???" 5, and text that
        // is not a number, "high", 2.
        String[] marks = {"?", "??", "???", "high"};
        int[] codes = {3, 4, 5, 2};
        for (int i = 0; i < marks.length; i++) {
            v.put("level", marks[i]);
            level.getNum();
            assertEquals(marks[i], codes[i], error[0]);
        }

        assertTrue(v.getRights(1));
        PrintStream out = System.out;
        // AppletViewer.showStatus prints to System.out, so it is captured here and restored in the
        // finally block.
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        System.setOut(new PrintStream(status, true));
        try { assertFalse(v.getRights(2)); } finally { System.setOut(out); }
        assertTrue(status.toString().contains("showStatus no authorization"));
    }
}
