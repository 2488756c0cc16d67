// extended interface for applet/window

public interface hmiList2 extends hmiList {
public int getIntParam(String name, int def);
public String getParameter(String name);
public hmiCommunicationInterface getComInt();
}
