/*
 * Builds an applet operator page of Swing tables for digital and analog input and output points,
 * laid out from applet parameters, and drives it through a communication interface whose class is
 * named by the "communicator" parameter. init() loads and initialises that interface, gives it the
 * page's HTTP host and a port, and opens it. It then builds one of three layouts into the shared
 * newColObj/newRowObj/dm/table arrays: the main I/O page, the paired local/remote page, or a
 * numbered point page. It calls init2 on the interface once the tables exist. start() launches a
 * thread that flips the blink flag every refresh milliseconds and calls update__, which asks the
 * interface to refresh the tables and colours the Normal/Abnormal fields. Output buttons and
 * analog text fields send writes back through tPutVal and putVal, and the Start/Stop button opens
 * or stops the interface.
 */
import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

/**
 * Acts as its own ActionListener for the Start/Stop button and for the table buttons, and as the
 * Runnable body of the polling thread.
 */
public class hmiV extends JApplet implements hmiList, hmiList2, Runnable, ActionListener {
    /**
     * Polling thread; it also works as the run flag, since run() loops only while this field is
     * non-null and stop() clears it.
     */
    Thread timer;
    /**
     * Flipped once per polling cycle and exposed through getBlink().
     */
    boolean blink;
    boolean wasModified = false;
    /**
     * Background picture from the mImg parameter; it stays null when the parameter is missing or
     * "None", and then no image panel is built.
     */
    Image bgImage;
    /**
     * Off-screen buffer created by update__ at the applet's size on its first call; dbGraphics is
     * its drawing context.
     */
    Image dbImage;
    Graphics dbGraphics;

    /**
     * Bit mask from the "rights" parameter (0 when absent or not numeric), tested by getRights.
     */
    int userRights;
   
    String cellfh[];
    /**
     * String map filled through put and read through get; it is created in init, so it is null
     * before then, which hasHash reports.
     */
    Hashtable kHash;
    AppletContext context;
    String fontName;
    /**
     * Polling period in milliseconds used by run(); 1200 when the "refresh" parameter is missing
     * or not numeric.
     */
    int refresh;
    /**
     * update__ paints OKtxtField green and NGtxtField in the button colour while connected with no
     * host error, and paints NGtxtField red while disconnected.
     */
    JTextField OKtxtField;
    JTextField NGtxtField;
    int iID;
    /**
     * Point counts per table kind: digital inputs, digital outputs, analog inputs, analog outputs.
     * On the pair page iDOC and iAOC are recomputed as start register plus count.
     */
    int iDIC;
    int iDOC;
    int iAIC;
    int iAOC;

    String mImg;
    /**
     * Number of tables built, copied from tableCount at the end of init.
     */
    int ciTableNum;
    Dimension size;
    /**
     * Loaded by class name in init; each use in this class checks it for null, so the page still
     * builds when loading fails.
     */
    hmiCommunicationInterface comInt;
    
    /**
     * Row data per table; cells hold strings or live JButton/JTextField components that the tables
     * show and that carry their own listeners.
     */
    public Object[][][] newColObj=new Object[4][][];   //[table][row][col]
    /**
     * Column headers per table; the pair and point pages fill only slot 0 and share it among their
     * tables.
     */
    public Object[][] newRowObj=new Object[4][]; //[table][col]
    /**
     * Allocated in init with 4 entries on the main page, 2 on the pair page, and tableCount
     * entries on a point page.
     */
    public DefaultTableModel dm[];
    public JTable table[]=new JTable[4];
    JScrollPane scroll[]=new JScrollPane[4];
    
    /**
     * 0 for the main page, 100 for the pair page, otherwise the numeric page number from the
     * PageType parameter.
     */
    int PageType;
    int PointCount;
    /**
     * One record per configured point on a point page, indexed by point number minus one.
     */
    public PointStruct recPointStruct[];

    ImagePanel im;
    JButton bt1;

    /**
     * Where a point from the PointN parameters sits: page is the table index, pageIndx the row in
     * that table, addr the channel address, and Type the code from the parameter's fourth field,
     * which init labels 0 DO, 1 DI, 3 AI, 4 AO.
     */
    class PointStruct {
    	int page;
    	int addr;
    	int pageIndx;
        int Type;
    }
    
    /**
     * Overrides the AWT handler with an empty body, so the key events enabled in start() are not
     * passed on to key listeners.
     */
    public void processKeyEvent(KeyEvent e)
    {
    }
    
    /**
     * Forwards an analog write to the interface and is dropped silently when no interface was
     * loaded. The AO text fields call it with the field's name and parsed value.
     */
    public synchronized void putVal( String name, double vv )
    {
	if (comInt!=null) { comInt.putVal(name, vv); }	
    }
    
    /**
     * Digital counterpart of putVal, used by the toggle and counter buttons in actionPerformed;
     * also a no-op without an interface.
     */
    public void tPutVal( String name, boolean vv )
    {
	if (comInt!=null) { comInt.tPutVal(name, vv); }	
    }
   
    /**
     * Requires init to have created kHash.
     */
    public void put(String key, String obj)
    {
	kHash.put(key, obj);
    }
    
    /**
     * Returns null for a key never stored.
     */
    public String get(String key)
    {
	return((String)kHash.get(key));
    }

    public void showDocument(String name, String target)
    {
	try {
	    System.out.println("DB:"+this.getDocumentBase());
	    System.out.println("CB:"+this.getCodeBase());
	    URL u = new URL(this.getCodeBase()+name) ;
	    System.out.println("URL:"+u);
	    context.showDocument(u, target);
	}
	catch (MalformedURLException e)
	{
	    System.out.println("Malformed URL:"+name);
	}
    }
     
    /**
     * Opens the page in the applet's own frame.
     */
    public void showDocument(String name)
    {
	showDocument(name, "_self");
    }
    
    public boolean hasHash()
   {
	// False only before init has run.
	if (kHash==null) { return(false); }
	return(true);
    }

    public Hashtable getHash()
    {
	return(kHash);
    }
    
    public int getTableNum() { return(ciTableNum); }
    public int getPageType() { return(PageType); }
    public int getPointCount() { return(PointCount); }
 
    public int getID() { return(iID); }
    public int getDIC() { return(iDIC); }
    public int getDOC() { return(iDOC); }
    public int getAIC() { return(iAIC); }
    public int getAOC() { return(iAOC); }
    
    public boolean getBlink() { return(blink); }
    
    /**
     * Grants when the requested mask shares at least one bit with userRights. For example,
     * userRights 5 and rights 2 share no bit, so a refusal message goes to the status bar and
     * false is returned, while rights 4 would pass.
     */
    public boolean getRights(int rights)
    {
	if ((userRights & rights) == 0)
	{
	    context.showStatus("no authorization for changing the attitude !");
	}
	if ((userRights & rights) == 0) { return(false); }
	return(true);
    }
    
    /**
     * Resolves src relative to the document base, unlike showDocument, which uses the code base.
     */
    public Image getImage(String src)
    {
	return(getImage(getDocumentBase(), src));
    }
    
    /**
     * Returns def when the parameter is missing or not an integer; a missing parameter reaches
     * parseInt as null, which also throws NumberFormatException.
     */
    public int getIntParam(String name, int def)
    {
	int res;
	try {
	    res=Integer.parseInt(this.getParameter(name));
	}
	catch (java.lang.NumberFormatException e)
	{
	    res=def;
	}
	return(res);
    }
    
    /**
     * The order of steps matters: the interface is created and initialised first, then given host
     * and port and opened, then the panels and tables are built, and init2 runs last so it sees
     * the finished tables.
     */
    public void init()
    {
	System.out.println("this is hmiV.init(). Version 0.2");
	  
	String communicator=this.getParameter("communicator");
	System.out.println("communicator "+communicator);
	try {
	    // Any failure here, whether from a missing parameter, an unknown class or a wrong type,
	    // leaves comInt null and is only logged.
	    comInt = (hmiCommunicationInterface)Class.forName(communicator).newInstance();
	}
	catch (Exception e)
	{
	    System.out.println("Cannot load communication interface: "+e);
	}
	
	if (comInt!=null)
	{
	    comInt.init(this);
	}
	
	fontName=this.getParameter("font");
	if (fontName==null) { fontName="SansSerif"; }
	
	// Kept if already set, so a second init reuses the existing map and array.
	if (cellfh==null) { cellfh=new String[10]; }
	if (kHash==null) { kHash=new Hashtable(); }
	
	context = this.getAppletContext();
             
	// Both use getIntParam, so missing values fall back to their defaults.
	userRights=getIntParam("rights", 0);
	refresh=getIntParam("refresh", 1200);
	// Parsed without a default, so the "id" parameter must be present and numeric.
	iID=Integer.parseInt(this.getParameter("id"));

	// The PageType parameter is required. "main" and "Pair" select the two fixed layouts; any
	// other value must be an integer page number and selects the point layout.
	if (this.getParameter("PageType").equals("main")) { PageType = 0; }
	else if (this.getParameter("PageType").equals("Pair")) { PageType = 100; }
        else { PageType = Integer.parseInt(this.getParameter("PageType")); }
	
	newline = System.getProperty("line.separator");
	
	//find host of HTTP server
	String tmp="";
	int p = 0;
	// When an interface is loaded, it is cast to hmiModbusCI to set host and port, so the
	// communicator class must be of that type.
	if (comInt!=null) {
	if(this.getDocumentBase().toString().indexOf("http://")!= -1) {
		tmp = this.getDocumentBase().toString();
		tmp = tmp.substring(7);
		p = tmp.indexOf(':');
		if(p == -1) p = tmp.indexOf('/');
		if(p == -1) p = tmp.length();
		((hmiModbusCI)comInt).host= tmp.substring(0,p);
		
	} else {
		((hmiModbusCI)comInt).host = "127.0.0.1";
	}
	
	((hmiModbusCI)comInt).port=this.port;		
	}
       	// Opened before the tables exist; values reach them only later, through update__.
       	if (comInt!=null) { comInt.open(); }

	
	mImg=this.getParameter("mImg");
	System.out.println("mImg= "+mImg);
	// A missing mImg leaves bgImage null, "None" in any letter case disables the picture, and any
	// other value is loaded relative to the document base.
	if (mImg!=null)
	{
	    if(mImg.equalsIgnoreCase("None")){
	    	System.out.println("equals none");
	    	bgImage=null;
	    }else{
	    	bgImage=getImage(this.getDocumentBase(), mImg);
	    	System.out.println(this.getDocumentBase().toString());
	    }
	}
	
	
	// Counts tables with a nonzero point count; the pair and point layouts recompute it.
	int tableCount=0;
        
        /*
            user set up argument
            newColObj[table_index][row_index][column_index];
            newRowObj[table_index][column_index]   
        */
    
	Container con=getContentPane();
	
	// Top strip: the image, when present, spans five grid columns, and the Start/Stop button sits
	// below it in column 0 of row 1.
	gImgPanel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	if (bgImage!=null) im = new ImagePanel(bgImage);
	// Labelled "Stop" because the interface was already opened above; update__ retries connections
	// only while it reads "Stop".
	bt1 = new JButton("Stop"); bt1.setEnabled(true);
	bt1.addActionListener(this);
   
	gbc.insets = new Insets(2, 2, 2, 2);
	gbc.anchor = GridBagConstraints.NORTH ;
	gbc.gridx = 1; 
	gbc.weightx = 2;
	gbc.gridwidth=5;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	if (bgImage!=null) gImgPanel.add(im, gbc);

	gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 1;
	gImgPanel.add(bt1, gbc);

	
	gMainPanel = new JPanel (new BorderLayout());
	gMainPanel.add(gImgPanel, BorderLayout.NORTH);
        
 	String param2;
        
        // Each count parameter is read as its first comma-separated field. For example, "8;" gives
        // 8 because findPosition drops the final character of a last field.
        param2=this.getParameter("DICount");
        if (param2!=null) {
            iDIC=Integer.parseInt(findPosition(param2, 1));
        }
        if(iDIC>0) tableCount++;
        
        param2=this.getParameter("DOCount");
        if (param2!=null) {
            iDOC=Integer.parseInt(findPosition(param2, 1));
        }
        if(iDOC>0) tableCount++;
        
        param2=this.getParameter("AICount");
        if (param2!=null) {
            iAIC=Integer.parseInt(findPosition(param2, 1));
        }
        if(iAIC>0) tableCount++;

        param2=this.getParameter("AOCount");
        if (param2!=null) {
            iAOC=Integer.parseInt(findPosition(param2, 1));
        }
        if(iAOC>0) tableCount++;

        int tableNum;
        switch(PageType){
            case 0:  //Main Page
                
                int ncols, nrows;
                
                // Main page: up to four tables in a 2x2 grid at fixed slots 0 DI, 1 DO, 2 AI, 3
                // AO; a slot whose count is zero is left unset and no table is added.
                GridLayout gll = new GridLayout(2, 2);
                gll.setHgap(8);
                gInfoPanel= new JPanel (gll);
                ncols=6;  //  6-> { No, Register, Action, Counter_Reset, High_Latch, Low_Latch }
                tableNum=0;

                newRowObj[tableNum]=new Object[ncols];
                dm=new DefaultTableModel[4];
    
                for(int i=0; i<ncols; i++){  
                      switch(i){
                        case 0: 
                            newRowObj[tableNum][i]="No"; break;
                        case 1:
                            newRowObj[tableNum][i]="Register"; break;
                        case 2: 
                            newRowObj[tableNum][i]="Action"; break;
                        case 3: 
                            newRowObj[tableNum][i]="Counter&Clear"; break;
                        case 4: 
                            newRowObj[tableNum][i]="High Latch"; break;
                        case 5: 
                            newRowObj[tableNum][i]="Low Latch"; break;
                        default:
                            break;
                      }
                }
   
              /*
                For DI  
              */
             if(iDIC>0){
                nrows=iDIC;  //row number
                // Only column 3, which holds the counter button, may be edited.
                dm[tableNum]=new DefaultTableModel(){   
                   public boolean isCellEditable(int row, int col){
                      if(col==3) return true;
                      else return false;  
                   } 
                };

                newColObj[tableNum]=new Object[nrows][];
              
                // Row i is named "DI" plus i and shows register i.
                for(int i=0; i<nrows; i++){
                       newColObj[tableNum][i]=new Object[ncols];  // 6
                       for(int j=0; j<ncols; j++){
                         switch(j){
                           case 0: 
                                newColObj[tableNum][i][0]="DI"+Integer.toString(i);break;
                           case 1:  
                                newColObj[tableNum][i][1]=Integer.toString(i);break;
                           case 2:
                                newColObj[tableNum][i][2]="OFF"; break;
                           // The counter button shows "0" and is named "DO" plus i+82, so row 2
                           // gets "DO84". Its text is neither ON nor OFF, so a click falls through
                           // to the counter branch of actionPerformed, which accepts numbers 82 to
                           // 81+iDIC.
                           case 3:
                                ((JButton)(newColObj[tableNum][i][3]=new JButton("0"))).setName( "DO"+(Integer.toString(i+82)) );
                                ((JButton)(newColObj[tableNum][i][3])).addActionListener(this);
                                break;
                           case 4:
                                newColObj[tableNum][i][4]="OFF"; break;
                           case 5: 
                                newColObj[tableNum][i][5]="OFF"; break;
                           default:
                              break;
                         }     
                       }
                }
            
                // Cells holding components are drawn and edited by the JComponent renderer and
                // editor registered next; the first column gets a wide preferred width.
                dm[tableNum].setDataVector(newColObj[tableNum],newRowObj[tableNum]);
                table[tableNum]=new JModbusTable(dm[tableNum]);
                table[tableNum].getColumnModel().getColumn(0).setPreferredWidth(800);
                table[tableNum].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(this));
                table[tableNum].setDefaultEditor(JComponent.class, new JComponentCellEditor());
                scroll[tableNum]= new JScrollPane(table[tableNum]);
                gInfoPanel.add(scroll[tableNum]);
             }          
              
            
             /*
               For DO 
             */   
             if(iDOC>0){                 
                // DO table: one toggle button per channel, named from column 0 ("DO" plus i) so
                // actionPerformed can pass that name to tPutVal.
                tableNum=1; nrows=iDOC; ncols=3;   // ncols: No, Register, Action
                newRowObj[tableNum]=new Object[ncols];
                for(int i=0; i<ncols; i++){
                     switch(i){
                        case 0: 
                            newRowObj[tableNum][i]="No"; break;
                        case 1:
                            newRowObj[tableNum][i]="Register"; break;
                        case 2: 
                            newRowObj[tableNum][i]="Action"; break;
                        default:
                            break;
                     }
                }    
     
                dm[tableNum]=new DefaultTableModel(){ 
                     public boolean isCellEditable(int row, int col){
                          // Only the button column is editable.
                          if(col==2) { return true; }
                          else{ return false; }
                     }
                };
                
                newColObj[tableNum]=new Object[nrows][];
                for(int i=0; i<nrows; i++){
                       newColObj[tableNum][i]=new Object[ncols];  // 3
                       for(int j=0; j<ncols; j++){
                          switch(j){
                            case 0: 
                                   newColObj[tableNum][i][0]="DO"+Integer.toString(i);break;
                            case 1:  
                                   newColObj[tableNum][i][1]=Integer.toString(i);break;
                            case 2:   // On / Off
                                   // Every button starts as OFF; actionPerformed flips the label
                                   // and writes the matching boolean.
                                   newColObj[tableNum][i][2]=new JButton("OFF");
                                   ( (JButton)(newColObj[tableNum][i][2]) ).setName( (String)(newColObj[tableNum][i][0]) );
      			           ( (JButton)(newColObj[tableNum][i][2]) ).addActionListener(this);
                                   break;
                            default:
                                 break;
                          }     
                       }
                }
                
                dm[tableNum].setDataVector(newColObj[tableNum],newRowObj[tableNum]); 
                table[tableNum]=new JModbusTable(dm[tableNum]); 
                table[tableNum].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(this));
                table[tableNum].setDefaultEditor(JComponent.class, new JComponentCellEditor());
                scroll[tableNum]= new JScrollPane(table[tableNum]);
                gInfoPanel.add(scroll[tableNum]);
              
             }          
            
           
             /*
             For AI
             */
            
             if(iAIC>0){
                // The AI table is read-only and uses a plain JTable without the component
                // renderer, since its value cells are plain strings.
                tableNum=2; nrows=iAIC; ncols=3;  // ncols: No, Register, Action
                newRowObj[tableNum]=new Object[ncols];
                for(int i=0; i<ncols; i++){
                      switch(i){
                        case 0: 
                            newRowObj[tableNum][i]="No"; break;
                        case 1:
                            newRowObj[tableNum][i]="Register"; break;
                        case 2: 
                            newRowObj[tableNum][i]="Action"; break;
                       default:
                            break;
                     }
                }
                 
                dm[tableNum]=new DefaultTableModel(){ 
                    public boolean isCellEditable(int row, int col){
                        return false;
                    }
                };  
            
                newColObj[tableNum]=new Object[nrows][];
                for(int i=0; i<nrows; i++){
                    newColObj[tableNum][i]=new Object[ncols];  // 3
                    for(int j=0; j<ncols; j++){
                         switch(j){
                            case 0: 
                                 newColObj[tableNum][i][0]="AI"+Integer.toString(i);break;
                            case 1:  
                                 newColObj[tableNum][i][1]=Integer.toString(i);break;
                            case 2:   // Display Value
                                 newColObj[tableNum][i][2]="0";  
                                 break;
                            default:
                                 break;
                          }     
                     }
                }
             
                dm[tableNum].setDataVector(newColObj[tableNum],newRowObj[tableNum]);  
                table[tableNum]=new JTable(dm[tableNum]);
                scroll[tableNum]= new JScrollPane(table[tableNum]);
                gInfoPanel.add(scroll[tableNum]);
    
             }

             /*
              For AO
             */
             if(iAOC>0){
                // AO table: column 2 holds an editable text field named "AO" plus i.
                tableNum=3; nrows=iAOC; ncols=3;    // ncols: No, Register, Action
                newRowObj[tableNum]=new Object[ncols];
                for(int i=0; i<ncols; i++){
                    switch(i){
                        case 0: 
                            newRowObj[tableNum][i]="No"; break;
                        case 1:
                            newRowObj[tableNum][i]="Register"; break;
                        case 2: 
                            newRowObj[tableNum][i]="Action"; break;
                       default:
                            break;
                     }
                }             
       
                dm[tableNum]=new DefaultTableModel(){ 
                     public boolean isCellEditable(int row, int col){
                         if(col==2) { return true; }
                         else{ return false; }
                     }
                };  
                
                newColObj[tableNum]=new Object[nrows][];
                for(int i=0; i<nrows; i++){
                      newColObj[tableNum][i]=new Object[ncols];  // 3
                      for(int j=0; j<ncols; j++){
                         switch(j){
                            case 0: 
                                 newColObj[tableNum][i][0]="AO"+Integer.toString(i);break;
                            case 1:  
                                 newColObj[tableNum][i][1]=Integer.toString(i);break;
                            case 2:   // Set Value
                                 // Pressing Enter in the field parses its text as a double and
                                 // writes it under the field's name; for example, "12.5" in AO3
                                 // gives putVal("AO3", 12.5). Unparseable text is only logged, and
                                 // nothing is written.
                                 newColObj[tableNum][i][2]=new JTextField("0");
                                 ((JTextField )(newColObj[tableNum][i][2])).setName((String)(newColObj[tableNum][i][0]));
                                 ((JTextField)(newColObj[tableNum][i][2])).addActionListener(new ActionListener()
      				  { 
                                       public void actionPerformed(ActionEvent evt) 
                                       { 
                                            try
                                            { 
                                                 putVal(  ((JTextField)(evt.getSource())).getName(), Double.parseDouble(((JTextField)(evt.getSource())).getText()) );
                                            }
                                            catch(Exception ex)
                                            {
                                                 System.out.println("actionPerformed:"+evt.getSource()); 
                                            }
                                       }
                                  });
                                  
                                  break;
                            default:
                                 break;
                         }     
                      }
                }
            
                dm[tableNum].setDataVector(newColObj[tableNum],newRowObj[tableNum]);
                table[tableNum]=new JModbusTable(dm[tableNum]);
                table[tableNum].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(this));
                table[tableNum].setDefaultEditor(JComponent.class, new JComponentCellEditor());
                scroll[tableNum]= new JScrollPane(table[tableNum]);
                gInfoPanel.add(scroll[tableNum]);
             }
            
             break;

             case 100:
             
                // Pair page: read-only tables mapping local to remote registers for DO and AO.
                // tableCount counts only the DOtype and AOtype parameters that are present.
                tableCount=0; ncols=4; // No, Local Register, Remote Register, Action
                int dopt,dlpt,doc,appt,alpt,aoc;
                dopt=0; dlpt=0; doc=0; appt=0; alpt=0; aoc=0;
                // DOtype holds start local register, start remote register and count. For example,
                // "16,0,8;" gives rows 1 to 8 mapping local 16..23 to remote 0..7, and iDOC
                // becomes 16+8=24.
                param2=this.getParameter("DOtype");
                if (param2!=null) {
                       dopt=Integer.parseInt(findPosition(param2, 1));
                       dlpt=Integer.parseInt(findPosition(param2, 2));
                       doc=Integer.parseInt(findPosition(param2, 3));
                       iDOC=dopt+doc;
                       tableCount++;
                }else{
                       iDOC=0;
                }
                
                param2=this.getParameter("AOtype");
                if (param2!=null) {
                        // AOtype has the same three fields as DOtype, and iAOC is likewise start
                        // register plus count.
                        appt=Integer.parseInt(findPosition(param2, 1));
                        alpt=Integer.parseInt(findPosition(param2, 2));
                        aoc=Integer.parseInt(findPosition(param2, 3));
                        iAOC=appt+aoc;
                        
                        tableCount++;
                }else{
                        iAOC=0; 
                }
               
               /* layout set*/

               GridLayout gl = new GridLayout(tableCount+1,1);
               // One grid row more than the table count holds the RemoteIP label that heads the
               // tables.
               gl.setHgap(8);
               gInfoPanel= new JPanel (gl);
               
               // Both pair tables share this header row, so the AO table also uses newRowObj[0].
               newRowObj[0]=new Object[ncols];
               dm=new DefaultTableModel[2];
    
               for(int i=0; i<ncols; i++){    //define the column names
                      switch(i){
                        case 0: 
                            newRowObj[0][i]="No"; break;
                        case 1:
                            newRowObj[0][i]="Local Register"; break;
                        case 2: 
                            newRowObj[0][i]="Remote Register"; break;
                        case 3: 
                            newRowObj[0][i]="Action"; break;
                        default:
                            break;
                      }
               }
              
              
               // Shows the RemoteIP parameter text as given.
               Label l1= new Label(this.getParameter("RemoteIP"));
               gInfoPanel.add(l1);

                
                /*
                    For DO
                */
                if(doc>0){
                        tableNum=0;
                        nrows=doc;  //row number
                        // Neither pair table is editable; column 3 only shows a state string.
                        dm[tableNum]=new DefaultTableModel()
                        {   
                                 public boolean isCellEditable(int row, int col)
                                 {
                                       return false;
                                 } 
                        };
                        
                        newColObj[tableNum]=new Object[nrows][];
                
                        for(int i=0; i<nrows; i++){
                             newColObj[tableNum][i]=new Object[ncols];
                             for(int j=0; j<ncols; j++){
                                  switch(j){
                                      case 0: 
                                          // Rows are numbered from 1, with local and remote
                                          // registers stepping up from their start values.
                                          newColObj[tableNum][i][0]=Integer.toString(i+1); break;
                                      case 1:   
                                          newColObj[tableNum][i][1]=Integer.toString(dopt+i); break;
                                      case 2:
                                          newColObj[tableNum][i][2]=Integer.toString(dlpt+i); break;
                                      case 3:
                                          newColObj[tableNum][i][3]="OFF";
                                      default:
                                          break;
                                   }     
                              }
                        }
                        
                        dm[tableNum].setDataVector(newColObj[tableNum],newRowObj[tableNum]);
                        table[tableNum]=new JTable(dm[tableNum]);
                        scroll[tableNum]= new JScrollPane(table[tableNum]);
                        gInfoPanel.add(scroll[tableNum]);
                }          
              
                /*
                    For AO
                */ 
                if(aoc>0){
                        tableNum=1;
                        nrows=aoc;  //row number
                        dm[tableNum]=new DefaultTableModel(){  
                              public boolean isCellEditable(int row, int col)
                              {
                                 return false;
                              } 
                        };
                        
                        newColObj[tableNum]=new Object[nrows][];
                
                        for(int i=0; i<nrows; i++){
                           newColObj[tableNum][i]=new Object[ncols];
                           for(int j=0; j<ncols; j++){
                                switch(j){
                                case 0: 
                                    newColObj[tableNum][i][0]=Integer.toString(i+1); break;
                                case 1:  
                                    newColObj[tableNum][i][1]=Integer.toString(appt+i); break;
                                case 2:
                                    newColObj[tableNum][i][2]=Integer.toString(alpt+i); break;
                                case 3:
                                    // Display Value 
                                    newColObj[tableNum][i][3]="0";
                                default:
                                    break;
                                }     
                           }
                        }
                        
                        dm[tableNum].setDataVector(newColObj[tableNum],newRowObj[0]);
                        table[tableNum]=new JTable(dm[tableNum]);
                        scroll[tableNum]= new JScrollPane(table[tableNum]);
                        gInfoPanel.add(scroll[tableNum]);
                }    
                break;
                
        default:
             
            String ParamPoint;
            int addr=0;
                        
            // Point page: PCount is required. Up to 10 points go in the first table and all the
            // rest in a second; for example, PCount 14 gives tables of 10 and 4 rows.
            PointCount=Integer.parseInt(this.getParameter("PCount"));
            recPointStruct=new PointStruct[PointCount];
            
            if(PointCount > 10) {
                tableCount=2;
            }else{ tableCount=1; }
            dm=new DefaultTableModel[tableCount];
     
            GridLayout gll1 = new GridLayout(tableCount+1,1);
            gInfoPanel = new JPanel (gll1);
            ncols=4;  
    
            newRowObj[0]=new Object[ncols];
            for(int i=0; i<ncols; i++){
                 switch(i){
                      case 0:newRowObj[0][i]="Point No"; break;
                      case 1:newRowObj[0][i]="Register"; break;
                      case 2:newRowObj[0][i]="Alias"; break;
                      case 3:newRowObj[0][i]="Action"; break;
                      default:break;
                 }
            }
      
            // The label naming the page number heads the tables, hence the extra grid row.
            Label l2=new Label("Page"+PageType);
            gInfoPanel.add(l2);
            
            for(int x=0; x<tableCount; x++){
                // Table x reads parameters Point(1+x*10+i), so rows map to points 1..10 and then
                // 11..PCount.
                nrows=(x==0)? ((PointCount>10)?10:PointCount) : PointCount-10;
                int i,j;
                newColObj[x]=new Object[nrows][];
                for(i=0; i<nrows; i++){
                     ParamPoint=this.getParameter("Point"+(1+x*10+i));  
                     // A missing PointN parameter leaves that row's array null.
                     if (ParamPoint!=null) {
                         newColObj[x][i]=new Object[ncols]; 
                         for(j=0; j<ncols; j++){
                             switch(j){
                                  case 0:
                                        // Each PointN parameter holds comma-separated number,
                                        // address, alias and type code.
                                        newColObj[x][i][0]=new Integer( Integer.parseInt( findPosition(ParamPoint,1) ) );
                                        break;
                                  case 1: 
                                   
                                        // The register label is the type prefix plus the address;
                                        // for example, type 4 and address 3 give "AO3". That label
                                        // also names the row's button or field, so writes go to
                                        // it. Type codes other than 0, 1, 3 and 4 show "Error".
                                        addr=Integer.parseInt(findPosition(ParamPoint, 2));
                                        switch(Integer.parseInt(findPosition(ParamPoint, 4))){
                                               case 0: //DO
                                                   newColObj[x][i][1]="DO"+addr; break;
                                               case 1://DI
                                                   newColObj[x][i][1]="DI"+addr; break; 
                                               case 3://AI
                                                   newColObj[x][i][1]="AI"+addr; break; 
                                               case 4://AO
                                                   newColObj[x][i][1]="AO"+addr; break; 
                                               default:
                                                   newColObj[x][i][1]="Error"; break;
                                        }
                                        break;

                                  case 2: 
                                        newColObj[x][i][2]=findPosition(ParamPoint, 3); break;

                                  case 3:
                                               
                                        int iType=Integer.parseInt(findPosition(ParamPoint, 4));
                                        
                                        //build up record
                                        System.out.println("recPointStruct "+(x*10+i));
                                        // The record index x*10+i equals the point number minus
                                        // one.
                                        recPointStruct[x*10+i]=new PointStruct();
                                        recPointStruct[x*10+i].Type=iType;
                                        recPointStruct[x*10+i].addr=addr;
                                        recPointStruct[x*10+i].page=x;
                                        recPointStruct[x*10+i].pageIndx=i;
                                        
                                        // DO points get a toggle button. An address above the
                                        // DOCount value read earlier shows "Wrong Ch" instead of
                                        // OFF; with iDOC 8, address 8 is accepted and 9 is not. AO
                                        // and DI points are checked the same way against their own
                                        // counts.
                                        if (iType==0) { //DO
                                                      // Button Action & Display & High Light
                                                      if (addr>this.iDOC) newColObj[x][i][3]= new JButton("Wrong Ch");
                                                      else newColObj[x][i][3]= new JButton("OFF");
                                                      ((JButton)(newColObj[x][i][3])).setName((String)(newColObj[x][i][1]));
                                                      ((JButton)(newColObj[x][i][3])).addActionListener(this);
                                        }
                                        else if (iType==4) { //AO
                                                      // TextField Action&High Light
                                                      if (addr>this.iAOC) newColObj[x][i][3]= new JTextField("Wrong Ch");
                                                      else newColObj[x][i][3]= new JTextField("0");
                                                      ((JTextField)(newColObj[x][i][3])).setName((String)(newColObj[x][i][1]));
                                                      ((JTextField)(newColObj[x][i][3])).addActionListener(new ActionListener()
      				                      { 
                                                           public void actionPerformed(ActionEvent evt) 
                                                           { 
                                                                try
                                                                { 
                                                                     putVal(  ((JTextField)(evt.getSource())).getName(), Double.parseDouble(((JTextField)(evt.getSource())).getText()) );
                                                                }
                                                                catch(Exception ex)
                                                                {
                                                                     System.out.println("actionPerformed:"+evt.getSource()); 
                                                                }
                                                           }
                                                      });                 
                                        }
                                        else if (iType==1) { //DI
                                                      //Display Only
                                                      if (addr>this.iDIC) newColObj[x][i][3]= "Wrong Ch";
                                                      else newColObj[x][i][3]="OFF";
                                        }
                                        else { //AI
                                                      // Every other type code, including 3, is shown as an
                                                      // analog input: "0" when the address is within
                                                      // AICount, otherwise "Wrong Ch".
                                                      newColObj[x][i][3]="Wrong Ch"; 
                                                      if (addr<=this.iAIC)  newColObj[x][i][3]="0";
                                        }  
                                        break;
                                  default:
                                        break;
                            } 
                        }                       
                            
                   }     
               } 
                
            /*Upddate Display Data*/   
            dm[x]=new DefaultTableModel(){  
                 // Column 3 is editable in rows whose register label has 'O' as its second
                 // character, which holds for both "DO" and "AO" labels, so AO text fields can be
                 // edited as well as DO buttons.
                 public boolean isCellEditable(int row, int col){
                     if(((String)getValueAt(row,1)).charAt(1) == 'O' && col==3  ) {  //DO
                           return true;    
                     }else{
                           return false;
                     }
                 }
            };  
            
            dm[x].setDataVector(newColObj[x],newRowObj[0]);
            table[x]=new JModbusTable(dm[x]);
            table[x].setDefaultRenderer(JComponent.class, new JComponentCellRenderer(this));
            table[x].setDefaultEditor(JComponent.class, new JComponentCellEditor());
            scroll[x]= new JScrollPane(table[x]);
            gInfoPanel.add(scroll[x]);
          }
          
      } 
      
      // Number of tables actually built on this page.
      ciTableNum=tableCount;
      gMainPanel.add(gInfoPanel, BorderLayout.CENTER );
        
      //Display Message 
      GridLayout glm = new GridLayout(1, 6);
      // Legend row: the green field stands for connected with no host error, the second field
      // turns red when disconnected, and a sample "Wrong Ch" cell explains invalid channel
      // entries.
      glm.setHgap(8);
      gMessagePanel = new JPanel (glm);
      OKtxtField = new JTextField();OKtxtField.setBackground(Color.GREEN); OKtxtField.setEditable(false);
      gMessagePanel.add(OKtxtField);
      JLabel OK = new JLabel("Normal"); gMessagePanel.add(OK);
      NGtxtField = new JTextField();  NGtxtField.setBackground(UIManager.getColor("Button.background")); NGtxtField.setEditable(false);
      gMessagePanel.add(NGtxtField);
      JLabel NG = new JLabel("Abnormal"); gMessagePanel.add(NG);
      JTextField unavTxtField = new JTextField("Wrong Ch"); unavTxtField.setEditable(false);
      gMessagePanel.add(unavTxtField);
      JLabel unav = new JLabel("Invalid channel number!"); gMessagePanel.add(unav);
      gMainPanel.add(gMessagePanel, BorderLayout.SOUTH); 
      
      con.add(gMainPanel); //gMainPanel add to container
      // Runs after the panels are in place so the interface sees the finished tables.
      if (comInt!=null) { comInt.init2(this); }
    }
    
    /**
     * Returns the order-th comma-separated field of name, counting from 1. A field followed by a
     * comma is returned whole, but the last field is cut before the string's final character: for
     * "16,0,4;", order 1 gives "16" and order 3 gives "4". Any order beyond the field count also
     * returns that trimmed last field, and a single-field string such as "8;" gives "8".
     */
    public String findPosition( String name, int order ) {

           int count=0, q=0, pp=0;
           do {
              q=pp;
              pp = name.indexOf(",",pp);
              if(pp==-1){ 
      	         System.out.println("last= " + name.substring(q,name.length()));
                 return name.substring(q,name.length()-1);
              }
              if(++count==order) {
                  return name.substring(q,pp);
              }
              pp++;
           } while(count<order);
    	   return null;
    }
    
    /**
     * Enables key events and takes focus, then starts the polling thread only if none is running,
     * so repeated start calls do not create extra threads.
     */
    public void start()
    {
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        requestFocus();
        
        if (timer==null)
        {
            timer = new Thread(this);
            timer.start();
        }
    }
    
    /**
     * Stops the interface and clears timer; run() sees the null at its next loop test, after the
     * current sleep, and ends.
     */
    public void stop()
    {
        if (comInt!=null) { comInt.stop(); }
	if (timer!=null)
	{
	    timer=null;
	}
    }

    /**
     * Releases the interface; later putVal and tPutVal calls do nothing.
     */
    public void destroy()
    {
        if (comInt!=null) { comInt.destroy(); }
	comInt=null;
    }
	
    /**
     * Each cycle flips blink, requests a repaint, lets update__ poll the interface, and sleeps
     * refresh ms. With the default 1200, this gives about one poll every 1.2 s plus poll time.
     */
    public void run()
    {
        System.out.println("thread run");
	
        for (;timer!=null;)
	{
            blink = !blink;
            repaint();
            System.out.println("run....");
            // update__ does not use its argument; on the first cycle dbGraphics is still null and
            // update__ creates it.
            this.update__(dbGraphics);
            try { Thread.sleep(refresh); } 
            catch (InterruptedException e) { }
	}
	timer=null;
    }
    
    public void update__(Graphics g)
    {
        System.out.println("update");
        
        // The buffer keeps the size the applet had on the first call.
        if (dbImage == null)
	{
            size=this.getSize();
            dbImage = createImage(size.width, size.height);
            dbGraphics = dbImage.getGraphics();
        }
        if (comInt != null) {
            // While connected, getValTab refreshes the tables. The indicators switch to Normal
            // only when the host error count is zero; a nonzero count leaves them as they were.
            if (comInt.isCIConnected()) {
                comInt.getValTab(this);
                if (comInt.getHostError() == 0) {
                    OKtxtField.setBackground(Color.GREEN);
                    NGtxtField.setBackground(UIManager.getColor("Button.background"));
                }
            }  else {
               NGtxtField.setBackground(Color.RED);
               OKtxtField.setBackground(UIManager.getColor("Button.background"));
            }
	}
	
        this.repaint();
	
	// Reconnects only while the button reads "Stop", meaning polling is enabled, and the interface
	// reports more than 10 host errors.
	if(bt1.getText().equalsIgnoreCase("Stop")) if(comInt != null) if (comInt.getHostError() > 10) comInt.open();
    }
  
    public void callTrend()
    { 
    }
    
    public hmiCommunicationInterface getComInt()
    {
	return(comInt);
    }


    /**
     * Handles the Start/Stop button and the table buttons. Start/Stop reopens or stops the
     * interface and swaps its label. Other buttons are dispatched by label: ON becomes OFF and
     * writes false, OFF becomes ON and writes true, both only while connected so the label stays
     * in step with the writes. Any other label is treated as a counter button whose name, after
     * its first two characters, is a number.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource() ;
        try{ 
            if (source == bt1) {
               try{
               		// "Start" means the interface is stopped, so it is reopened and the label
               		// becomes "Stop"; any other label stops it.
               		if(((JButton)source).getText().equalsIgnoreCase("Start")) {
                		                  	                
                        if (comInt!=null) { comInt.open(); }
               			
               			((JButton)source).setText("Stop");
               		} else {
               		          	
               			if (comInt != null) { comInt.stop(); }
                        ((JButton)source).setText("Start");
               			
               		} 
               		update(dbGraphics);    	
               		repaint();
                    
               }catch(Exception f){
                    f.printStackTrace();
               }
            }

            if(((JButton)e.getSource()).getText().equalsIgnoreCase("ON")) {
                if(comInt.isCIConnected()){
                    ((JButton)e.getSource()).setText("OFF");
                    tPutVal(((JButton)e.getSource()).getName(), false);
                }

            } else if(((JButton)e.getSource()).getText().equalsIgnoreCase("OFF")) {
                if(comInt.isCIConnected()){
                    ((JButton)e.getSource()).setText("ON");
                    tPutVal(((JButton)e.getSource()).getName(), true);
                }
	    } else {
        		// A counter button named "DO84" gives x=84 and is written as true only when 82 <=
        		// x < 82+iDIC, the range given to the DI rows' counter buttons.
        		String s= ((JButton)e.getSource()).getName() ;
        		int x=Integer.parseInt(s.substring(2, s.length()));
        		System.out.println("di coutner "+x);
        		if(x>=82 && x<82+iDIC){
        			tPutVal(((JButton)e.getSource()).getName(), true);
        		}
	     }
	  
        } catch(Exception f) {
               // Any failure in the handler, such as a name that is not numeric, is only logged
               // with the event source.
               System.out.println("actionPerformed:"+e.getSource());
        }
    }
    
    /**
     * Static, so these panels are shared by every instance of the class and replaced by each init.
     */
    static JPanel gImgPanel, gInfoPanel, gMessagePanel, gMainPanel;
    String newline;
    
    /**
     * Port handed to the interface in init; 502 is the well-known Modbus TCP port.
     */
    int port=502;
    TextArea DisplayArea;
    TextArea MemberArea;
    
}
