// Stand-in for the embedded I/O module (a device): a Modbus/TCP slave on this machine's loopback,
// port 502, built on jamod's own slave. 256 discrete inputs (DI), coils (DO), input registers (AI)
// and holding registers (AO), all 0 but those set on the command line:
//   java -cp "target/dependency/*" stubs/ModbusDevice.java DI0=1 DO2=1 AI0=512 AO1=7
// On the main page DI counter i is AI(32+i), the high latch DI(80+i), the low latch DI(160+i),
// and the counter clear coil DO(82+i).

import java.net.InetAddress;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

public class ModbusDevice {
    public static void main(String[] args) {
        SimpleProcessImage image = new SimpleProcessImage();
        for (int i = 0; i < 256; i++) {
            image.addDigitalIn(new SimpleDigitalIn());
            image.addDigitalOut(new SimpleDigitalOut());
            image.addInputRegister(new SimpleInputRegister(0));
            image.addRegister(new SimpleRegister(0));
        }
        for (String arg : args) {
            int n = Integer.parseInt(arg.substring(2, arg.indexOf('=')));
            int value = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
            switch (arg.substring(0, 2)) {
                case "DI": ((SimpleDigitalIn)image.getDigitalIn(n)).set(value != 0); break;
                case "DO": image.getDigitalOut(n).set(value != 0); break;
                case "AI": ((SimpleInputRegister)image.getInputRegister(n)).setValue(value); break;
                case "AO": image.getRegister(n).setValue(value); break;
                default: throw new IllegalArgumentException("not DI, DO, AI or AO: " + arg);
            }
        }
        ModbusCoupler.getReference().setProcessImage(image);
        ModbusTCPListener listener = new ModbusTCPListener(10, InetAddress.getLoopbackAddress());
        listener.setPort(502);
        listener.start();
        System.out.println("ModbusDevice on " + InetAddress.getLoopbackAddress() + ":502");
    }
}
