import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.ModbusTransport;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;

public class hmiModbusCI implements hmiCommunicationInterface
{
    static final int debug = 3;
    String host;
    int port;
    int unit;
    byte buffer[];
    StringBuffer sb;
    OutputStream out;
    InputStream in;
    boolean wasModified;
    TCPMasterConnection MasterConn;
    ModbusTransport transport;
	ModbusTransport transportw;
    int hostError;
    hmiList2 owner;

    Hashtable requests;
    Register registers;
    
    public boolean isCIConnected()
    {
        if (MasterConn == null)
        {
            return false;
        }
        else 
        {
            return MasterConn.isConnected();
        }
    }

    public int getHostError()
    {
        return hostError;
    }

    synchronized void sendVal(Variable v, double d)
    {
        ((WriteSingleRegisterRequest)v.TMr).setRegister(new SimpleRegister((int)d));
    }

    synchronized void TranferVal(Variable v)
    {
        try
        {
            transport.writeMessage(v.TMr);
        }
        catch (ModbusIOException ex)
        {
            System.out.println("Exception: "+ex);
            hostError++;
        }
		
		//---- Take a response
        try
        {
            ModbusResponse res = transport.readResponse();
            System.out.println("Answer: "+res.getHexMessage());
            wasModified = true;

        }
        catch (ModbusIOException ex)
        {
            System.out.println("Exception: "+ex);
            hostError++;
        }
    }

    synchronized void sendVal(Variable v, boolean status)
    {
        ((WriteMultipleCoilsRequest)v.TMr).setCoilStatus(0, status);
    }

    public synchronized void putVal(String varName, double val)
    {
        checkOrBuildSetRequest(varName);
        Variable v = (Variable)requests.get(varName);
        System.out.println("putVal varName "+varName+" val "+val);
        sendVal(v, val);
        TranferVal(v);
    }

    public synchronized void tPutVal(String varName, boolean b)
    {
        checkOrBuildSetRequest(varName);
        System.out.println("varName "+varName+"tPutVal b="+b);
        Variable v = (Variable)requests.get(varName);
        sendVal(v, b);
        TranferVal(v);
    }

    public void open()
    {
        try
        {        // Modbus
            System.out.println("This is open ");
            InetAddress addr = InetAddress.getByName(host);
            MasterConn = new TCPMasterConnection(addr);
            MasterConn.setPort(port);
            MasterConn.connect();
            transport = MasterConn.getModbusTransport();
            System.out.println("The connection is "+MasterConn);
            hostError = 0;
        }
        catch (Exception e)
        {
            hostError = 1;
            System.out.println("The exception is "+e);
            Enumeration keys = owner.getHash().keys();
            while (keys.hasMoreElements())
            {
                owner.getHash().put(keys.nextElement(), "?");
            }
        }
    }

    public void init(hmiList2 aThis)
    {
        owner = aThis;
        unit = owner.getIntParam("unit", 0);
        port = owner.getIntParam("port", 502);
        host = owner.getParameter("host");
        sb = new StringBuffer();
        sb.setLength(1000);
        buffer = new byte[1000];
        if (requests == null)
            requests = new Hashtable();
    }

    class Variable
    {
        int    addr;
        int    size;
        char   typeID;
        int    autoClearState;
        ModbusRequest TMr;
    }
    
    void PutVariable(String name, Variable v)
    {
        char mychar,t;
        mychar=name.charAt(0);
        System.out.println("Size ':' "+mychar);
        switch(mychar){
            case 'A':
                v.size = 2;
                break;
            case 'D':
                v.size = 1;
                break;
            default: return;
        }
        t=name.charAt(1);
        System.out.println("typeID ':' "+t);
        switch(t){
            case 'O':
                if (v.size == 1){
                    v.typeID = '\0';
                    break;
                } else {
                    v.typeID = '\u0004';
                    break;
                }
            case 'I':
                if (v.size == 1){
                    v.typeID = '\u0001';
                    break;
                } else {
                    v.typeID = '\u0003';
                    break;
                }
            default: return;
        }
        v.addr =  Integer.parseInt(name.substring(2,name.length()));
        System.out.println("Addr\':\' "+ v.addr);
        requests.put(name, v);
    }

    public void init2(hmiV v)
    {
        Variable Var;
        int iObj=0;
		
		int i,j,k;
        if (v.getPageType()==0){
			i=4;
		}else{
			if (v.getPageType() != 100){
				if (v.getPointCount()>10){
					i=2;
				}else{
					i=1;
				}
			}else{
				i=0;
			}
		}
        switch(owner.getPageType())
        {
            case 100:
                break;
            default:
                for (j=0;j<i;j++){
					if (v.getPageType() == 0){
						switch(j){
						case 0:
							k=owner.getDIC();
							break;
						case 1:
							k=owner.getDOC();
							break;
						case 2:
							k=owner.getAIC();
							break;
						case 3:
							k=owner.getAOC();
							break;
						default:
							k=0;
							break;
						}
					}else{
						if (j==0){
							if (v.getPointCount()>10){
								k=10;
							}else{
								k=v.getPointCount();
							}
						}else{
							k=v.getPointCount()-10;
						}
					}
                    for (iObj=0;iObj<k;iObj++)
                    {
                        Var = new Variable();
                        if (v.getPageType() == 0)
                        {
                            PutVariable((String)v.newColObj[j][iObj][0],Var);
                            if (j==0){
                                String diname = (String)v.newColObj[j][iObj][0];
                                if (v.newColObj[0][iObj][3] instanceof JButton)   
                                    diname = ((JButton)v.newColObj[0][iObj][3]).getName();
                                System.out.println("init2 di counter "+ diname);
                                PutVariable(diname, Var);
                            }
                        }
                        else
                        {
                            PutVariable((String)v.newColObj[j][iObj][1],Var);
                        }
                    }
                }
                break;
        }
    }
   

    public void destroy()
    {
        System.out.println("this is destroy()");
        if(MasterConn != null)
        {
            MasterConn.close();
            MasterConn = null;
        }
    }

    public synchronized void getValTab(hmiV v)
    {
        if (MasterConn != null && MasterConn.isConnected()){
			int i, j, l, k, MaxEx;
			boolean Changed;
			ModbusRequest req;
			ModbusResponse res=null;

			if (v.PageType==0){
				MaxEx=7;
			}else{
				MaxEx=4;
			}
			for (j = 0; j < MaxEx; j++)
			{
				try
				{
					if (j == 0)
					{            // request DI
						if (owner.getDIC()!=0){
							req = new ReadInputDiscretesRequest(0, owner.getDIC());
						}else{
							continue;
						}
					}
					else if (j == 1)
					{     // request DO
						if (owner.getDOC()!=0){
							req = new ReadCoilsRequest(0, owner.getDOC());
						}else{
							continue;
						}
					}
					else if (j == 2)
					{
						// request AI
						if (owner.getAIC()!=0){
							req = new ReadInputRegistersRequest(0, owner.getAIC());
						}else{
							continue;
						}
					}
					else if (j == 3)
					{ // request AO
						if (owner.getAOC()!=0){
							req = new ReadMultipleRegistersRequest(0, owner.getAOC());
						}else{
							continue;
						}
					}
					else if (j == 4)
					{
						// request DC-Counter-Value
						if (owner.getDIC()!=0){
							req = new ReadInputRegistersRequest(32, owner.getDIC());
						}else{
							continue;
						}
					}
					else if (j == 5)
					{
						// request DC-Grenzwert-ueber-Schritten
						if (owner.getDIC()!=0){
							req = new ReadInputDiscretesRequest(80, owner.getDIC());
						}else{
							continue;
						}
					}
					else
					{
						// request DC-Grenzwert-Schritten
						if (owner.getDIC()!=0){
							req = new ReadInputDiscretesRequest(160, owner.getDIC());
						}else{
							continue;
						}
					}
					req.setUnitID(owner.getID());
					transport.writeMessage(req);
				}
				catch (ModbusIOException ex)
				{
					System.out.println("Exception: "+ex);
					hostError++;
				}
				//---- Take a response
				try
				{
					res = transport.readResponse();
					if (res.getHexMessage() != null)
					{

						if ((j == 0 || j==5 || j==6) && v.getPageType()!=100)
						{
							for (i = 0; i < owner.getDIC(); i++)
							{
								int DIres;
								int I = i / 8;
								int B = i % 8;
System.out.println("DI rp="+res.getHexMessage());
								DIres=Integer.parseInt(res.getHexMessage().substring(27+I*3, 29+I*3),16);
								DIres = (DIres >> B) & 0x0001;

System.out.println("DI i="+DIres+ " j="+j+" k="+i);
								if (v.getPageType() == 0)
								{
									int row=0;
									if (j==0){row=2;}
									else
										if (j==5){row=4;}
										else
											if (j==6){row=5;}
									if (DIres == 0)
									{
										v.newColObj[0][i][row] = "OFF";
									} else {
										v.newColObj[0][i][row] = "ON";
									}
								} else {
									for(l=0;l<v.getPointCount();l++){
										if (v.recPointStruct[l].Type==1 && v.recPointStruct[l].addr == i){
															System.out.println("k="+i+" l="+l+" Type="+ v.recPointStruct[l].Type+ " value="+DIres);
											if (DIres == 0)
											{
												v.newColObj[v.recPointStruct[l].page][v.recPointStruct[l].pageIndx][3] = "OFF";
											} else {
												v.newColObj[v.recPointStruct[l].page][v.recPointStruct[l].pageIndx][3] = "ON";
											}
										}
									}
								}
							}
							if (v.getPageType() == 0)
							{
								v.dm[0].setDataVector( v.newColObj[0], v.newRowObj[0]);
								v.table[0].setModel(v.dm[0]);
							}
						}
						else
						{
							if (j == 1)
							{
								for (i = 0; i < owner.getDOC(); i++)
								{
									int DOres;
									int I = i / 8;
									int B = i % 8;
									DOres=Integer.parseInt(res.getHexMessage().substring(27+I*3, 29+I*3),16);
									DOres = (DOres >> B) & 0x0001;
									if (v.PageType == 0)
									{
										if (v.newColObj[1][i][2] instanceof JButton)
										{
											if (DOres == 0)
											{
												((JButton)v.newColObj[1][i][2]).setText("OFF");
											} else {
												((JButton)v.newColObj[1][i][2]).setText("ON");
											}
										}
									} else {
										if (v.getPageType() == 100){
											int Dio = Integer.parseInt((String)v.newColObj[0][0][1]);
											if (i >= Dio){
												if(DOres==0){
													v.newColObj[0][i - Dio][3]="OFF";
												}else{
													v.newColObj[0][i - Dio][3]="ON";
												}
											}
										} else {
											for (l = 0; l < v.getPointCount(); l++)
											{
												if (v.recPointStruct[l].Type == 0 && v.recPointStruct[l].addr == i)
												{
													if (v.newColObj[v.recPointStruct[l].page][v.recPointStruct[l].pageIndx][3] instanceof JButton)
													{
														if (DOres == 0)
														{
															((JButton)v.newColObj[v.recPointStruct[l].page][v.recPointStruct[l].pageIndx][3]).setText("OFF");
														}
														else
														{
															((JButton)v.newColObj[v.recPointStruct[l].page][v.recPointStruct[l].pageIndx][3]).setText("ON");
														}
													}
												}
											}
										}
									}
								}
								if (v.PageType == 0)
								{
									v.dm[1].setDataVector( v.newColObj[1], v.newRowObj[1]);
									v.table[1].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(v));
									v.table[1].setDefaultEditor(JComponent.class, new JComponentCellEditor());
									v.table[1].setModel(v.dm[1]);
								}
								else
								{
									if (v.PageType == 100)
									{
										v.dm[0].setDataVector( v.newColObj[0], v.newRowObj[0]);
										v.table[0].setModel(v.dm[0]);
									}
								}
							}
							else
							{
								if ((j == 2 || j==4) && v.getPageType()!=100)
								{
									if (j==2){
										k=owner.getAIC();
									}else{
										k=owner.getDIC();
									}
									for (i = 0; i < k; i++)
									{
										int AIres, lowbyte, highbyte;
										highbyte = Integer.parseInt(res.getHexMessage().substring(27+i*6, 29+i*6),16) & 0xFF;
										lowbyte = Integer.parseInt(res.getHexMessage().substring(30+i*6, 32+i*6),16) & 0xFF;
										AIres = (highbyte) << 8;
										AIres = AIres | lowbyte;
										if (v.PageType == 0)
										{
											if (j==2){
												v.newColObj[2][i][2] = String.valueOf(AIres);
											}else{
												if (v.newColObj[0][i][3] instanceof JButton)
												{
													((JButton)v.newColObj[0][i][3]).setText(String.valueOf(AIres));
												}
												else
												{
													v.newColObj[0][i][3] = "0";
												}
											}
										} else {
											for (l = 0; l < v.getPointCount(); l++)
											{
												if (v.recPointStruct[l].Type == 3 && v.recPointStruct[l].addr == i)
												{
													v.newColObj[v.recPointStruct[l].page][v.recPointStruct[l].pageIndx][3] = String.valueOf(AIres);
												}
											}
										}
									}
									if (v.PageType == 0)
									{
										if (j==2){
											v.dm[2].setDataVector( v.newColObj[2], v.newRowObj[2]);
											v.table[2].setModel(v.dm[2]);
										}else{
											v.dm[0].setDataVector( v.newColObj[0], v.newRowObj[0]);
											v.table[0].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(v));
											v.table[0].setDefaultEditor(JComponent.class, new JComponentCellEditor());
											v.table[0].setModel(v.dm[0]);
										}
									}
								}
								else
								{
									if (j == 3)
									{          // Begin of Answer for Read Multiple Register
										Changed=false;
										String setValue="";
										for (i = 0; i < owner.getAOC(); i++)
										{
											int AIres, lowbyte, highbyte;
											highbyte = Integer.parseInt(res.getHexMessage().substring(27+i*6, 29+i*6),16) & 0xFF;
											lowbyte = Integer.parseInt(res.getHexMessage().substring(30+i*6, 32+i*6),16) & 0xFF;
											AIres = (highbyte) << 8;
											AIres = AIres | lowbyte;
											if (v.PageType == 0)
											{
												if (v.newColObj[3][i][2] instanceof JTextField)
												{
													setValue=((JTextField)v.newColObj[3][i][2]).getText();
													((JTextField)v.newColObj[3][i][2]).setText(String.valueOf(AIres));
													if (!setValue.equals(((JTextField)v.newColObj[3][i][2]).getText())){
														Changed=true;
													}
												}
											} else {
												if (v.getPageType() == 100)
												{
													int Aio = Integer.parseInt((String)v.newColObj[1][0][1]);
													if (i >= Aio)
													{
														v.newColObj[1][i - Aio][3] = String.valueOf(AIres);
													}
													Changed=true;
												} else {
													for (l = 0; l < v.getPointCount(); l++)
													{
														if (v.recPointStruct[l].Type == 4 && v.recPointStruct[l].addr == i)
														{
															if (v.newColObj[v.recPointStruct[l].page][v.recPointStruct[l].pageIndx][3] instanceof JTextField)
															{
																((JTextField)v.newColObj[v.recPointStruct[l].page][v.recPointStruct[l].pageIndx][3]).setText(String.valueOf(AIres));
															}
														}
													}
												}
											}
										}
										if (v.PageType == 0)
										{
											if (Changed){
												v.dm[3].setDataVector( v.newColObj[3], v.newRowObj[3]);
												v.table[3].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(v));
												v.table[3].setDefaultEditor(JComponent.class, new JComponentCellEditor());
												v.table[3].setModel(v.dm[3]);
											}
										}
										else
										{
											if (v.PageType == 100)
											{
												v.dm[1].setDataVector( v.newColObj[1], v.newRowObj[0]);
												v.table[1].setModel(v.dm[1]);
											}
										}
										// End of Answer for Read Multiple Register
									}
								}
							}
						}
						if (v.PageType > 0)
						{
							if (v.PageType < 100){
								int PC;
								if (v.getPointCount()>10){
									PC=2;
								}else{
									PC=1;
								}
								for (k=0;k<PC;k++){
									v.dm[k].setDataVector(v.newColObj[k], v.newRowObj[0]);
									v.table[k].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(v));
									v.table[k].setDefaultEditor(JComponent.class, new JComponentCellEditor());
									v.table[k].setModel(v.dm[k]);
								}
							}
						}
					}
				}
				catch (ModbusIOException ex)
				{
					hostError++;
					System.out.println("hmiModbusCI Exception TableNum:"+owner.getTableNum()+ "  Error:"+hostError+" TableNum:"+owner.getTableNum());
					v.NGtxtField.setBackground(Color.RED);
					v.OKtxtField.setBackground(UIManager.getColor("Button.background"));
					if (owner.getTableNum() > 0)
					{
						for (int t = 0; t < owner.getTableNum(); t++)
						{
							if (v.table[t] == null) continue;
							v.table[t].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(v));
							v.table[t].setDefaultEditor(JComponent.class, new JComponentCellEditor());
							v.table[t].setModel(v.dm[t]);
							v.table[t].repaint();
						}
					}
				}
			}                       // next j
            }else{
                // Modbus connection failed
                hostError++;
            }
        }
    public String getTrendData(String varName,String sEnd,Vector v,int l)
    {
        return "0";
    }

    public void stop()
    {
        try {
            if(MasterConn != null)
            {

                System.out.println("Close connection is "+MasterConn);
                MasterConn.close();
                MasterConn = null;
            }
            hostError = 0;
        }
        catch (Exception e) {
            hostError = 1;
            System.out.println("The exception is "+e);
            Enumeration keys = owner.getHash().keys();
            while (keys.hasMoreElements())
            {
                owner.getHash().put(keys.nextElement(), "?");
            }
        }
    }

    public void getAlarmMessages(String varName, Vector v, int l)
    {
    }

    void checkOrBuildSetRequest(String varName)
    {
        Variable v = (Variable)requests.get(varName);
        if (v.TMr != null)
        {
            System.out.println("request ready ");
            return;
        };
        System.out.println("build request v.typeID= "+v.typeID);
        // typeID 0 marks a digital output (coil)
        if (v.typeID == '\0')
        {
            v.TMr = new WriteMultipleCoilsRequest(owner.getID(), 1);
        }
        else
        {
            v.TMr = new WriteSingleRegisterRequest();
        };
        v.TMr.setUnitID(owner.getID());
        if (v.typeID == '\0') ((WriteMultipleCoilsRequest)v.TMr).setReference(v.addr);
        else ((WriteSingleRegisterRequest)v.TMr).setReference(v.addr);
    }
}
