/*
 * Gathers the constants the test application shares: a log4j configuration path, logging-level and
 * device-dialog indexes, per-model script paths and panel captions, model and device name strings,
 * and product descriptions. It also holds Direct I/O command codes, EMV sub-commands and result
 * codes, and prebuilt EMV parameter arrays. Since it has only static final fields, a class can
 * implement it to use the names unqualified. The groups are tied together only by values:
 * CMDS_DIRECTIO is indexed by the POLL to RELSSA codes, and most EMV_M_ arrays lead with an EMV_S_
 * value.
 */
package com.alnolix.jpos.app;

/**
  *	This interface contains constant definitions used in the JUTA application
  */
public interface JutaConst{

	/**
	 * Configuration xml file name for log4j.
	 */

	public static final String LOG4J_CFG_FILE=".\\res\\configlog.xml";

	//logging levels
	public static final int NONE=0,DATA=1,ERROR=2,DIRECTIO=3;

	//Indexes into the device selection dialog box
	public static final int FORM=0, LD=1, MSR=2, PPAD=3, SIGCAP=4, KB=5;

	/** Scripts properties and script files definition **/
	public static final String JUTA_SCRIPTS_PROPS="res/scripts.properties";
	/**
	 * These are relative paths with forward slashes, unlike LOG4J_CFG_FILE, whose escaped
	 * backslashes give the Windows-style path .\res\configlog.xml.
	 */
	public static final String T1000_SCRIPTS="res/et1k.scripts";
	public static final String I6550_SCRIPTS="res/i6550.scripts";
	public static final String I6510_SCRIPTS="res/i6510.scripts";
	public static final String I6780_SCRIPTS="res/i6780.scripts";
	public static final String I6580_SCRIPTS="res/i6580.scripts";
	public static final String I6770_SCRIPTS="res/i6770.scripts";
	public static final String I3070_SCRIPTS="res/i3070.scripts";

	// Default list dimensions for java script panel
	public static final int LIST_WIDTH=250,LIST_HEIGHT=300;
	
	/** Java Script panel message. Model and Combo specified **/
	public static final String SCRPPNL_I6550_MSG1="Available i6550 Test Scripts";
	/**
	 * Captions come in pairs per model: MSG1 titles the available list and MSG2 the selected list.
	 * The T1000 pair shows the model as ET1K.
	 */
	public static final String SCRPPNL_I6550_MSG2="Selected i6550 Test Scripts";
	public static final String SCRPPNL_I6510_MSG1="Available i6510 Test Scripts";
	public static final String SCRPPNL_I6510_MSG2="Selected i6510 Test Scripts";
	public static final String SCRPPNL_I6780_MSG1="Available i6780 Test Scripts";
	public static final String SCRPPNL_I6780_MSG2="Selected i6780 Test Scripts";
	public static final String SCRPPNL_I6580_MSG1="Available i6580 Test Scripts";
	public static final String SCRPPNL_I6580_MSG2="Selected i6580 Test Scripts";
	public static final String SCRPPNL_I6770_MSG1="Available i6770 Test Scripts";
	public static final String SCRPPNL_I6770_MSG2="Selected i6770 Test Scripts";
	public static final String SCRPPNL_I3070_MSG1="Available i3070 Test Scripts";
	public static final String SCRPPNL_I3070_MSG2="Selected i3070 Test Scripts";
	public static final String SCRPPNL_T1000_MSG1="Available ET1K Test Scripts";
	public static final String SCRPPNL_T1000_MSG2="Selected ET1K Test Scripts";

	/** Device model names **/
	
	public static final String T1000 = "eN-Touch 1000";
	/**
	 * One display name per model, plus COMBO, which has no matching entry in any other group here.
	 */
	public static final String I6770 = "Ingenico 6770";
	public static final String I6550 = "Ingenico 6550";
	public static final String I6510 = "Ingenico 6510";
	public static final String I6780 = "Ingenico 6780";
	public static final String I6580 = "Ingenico 6580";
	public static final String I3070 = "Ingenico 3070";
	public static final String COMBO = "Ingenico Combo";

	/** Device Description used in implementation **/


	public static final String I6770_FORM = "Form_6770";
	/**
	 * Each name is a device kind and a model number joined by an underscore, with the eN-Touch
	 * 1000 written as 1000. The 6510 and 3070 have no SigCap entry.
	 */
	public static final String I6550_FORM = "Form_6550";
	public static final String I6510_FORM = "Form_6510";
	public static final String I6780_FORM = "Form_6780";
	public static final String I6580_FORM = "Form_6580";
	public static final String I3070_FORM = "Form_3070";
	public static final String T1000_FORM = "Form_1000";
	public static final String I6770_SIGCAP = "SigCap_6770";
	public static final String I6550_SIGCAP = "SigCap_6550";
	public static final String I6780_SIGCAP = "SigCap_6780";
	public static final String I6580_SIGCAP = "SigCap_6580";
	public static final String T1000_SIGCAP = "SigCap_1000";
	public static final String I6770_MSR = "MSR_6770";
	public static final String I6550_MSR = "MSR_6550";
	public static final String I6510_MSR = "MSR_6510";
	public static final String I6780_MSR = "MSR_6780";
	public static final String I6580_MSR = "MSR_6580";
	public static final String I3070_MSR = "MSR_3070";
	public static final String T1000_MSR = "MSR_1000";
	public static final String I6770_PINPAD = "PINPad_6770";
	public static final String I6550_PINPAD = "PINPad_6550";
	public static final String I6510_PINPAD = "PINPad_6510";
	public static final String I6780_PINPAD = "PINPad_6780";
	public static final String I6580_PINPAD = "PINPad_6580";
	public static final String I3070_PINPAD = "PINPad_3070";
	public static final String T1000_PINPAD = "PINPad_1000";
	public static final String I6770_LD = "LineDisp_6770";
	public static final String I6550_LD = "LineDisp_6550";
	public static final String I6510_LD = "LineDisp_6510";
	public static final String I6780_LD = "LineDisp_6780";
	public static final String I6580_LD = "LineDisp_6580";
	public static final String I3070_LD = "LineDisp_3070";
	public static final String T1000_LD = "LineDisp_1000";

	

	/**
	 * Holds 28 names grouped by model in the order 6770, 6550, T1000, 6510, 6780, 3070. Each group
	 * runs Form, SigCap, MSR, PINPad, LineDisp where that kind exists. The 6580 names defined
	 * above are not in this array.
	 */
	public static final String[] INGENICO_DEVICES = {I6770_FORM,I6770_SIGCAP,I6770_MSR,I6770_PINPAD,I6770_LD,
													 I6550_FORM,I6550_SIGCAP,I6550_MSR,I6550_PINPAD,I6550_LD,
													 T1000_FORM,T1000_SIGCAP,T1000_MSR,T1000_PINPAD,T1000_LD,
													 I6510_FORM,I6510_MSR,I6510_PINPAD,I6510_LD,
													 I6780_FORM,I6780_SIGCAP,I6780_MSR,I6780_PINPAD,I6780_LD,
													 I3070_FORM,I3070_MSR,I3070_PINPAD,I3070_LD};

	/** Device panel strings **/
	
	public static final String SCRIPTS_PNL ="JUT Scripts";
	public static final String SERDEMO_PNL ="Serial Comm Check";
	
	/** Product description section **/
	public static final String PRODESC_1000_FORM = "Ingenico eN-Touch 1000 Form";
	/**
	 * One description per model and device kind; as with the implementation names, the 6510 and
	 * 3070 have no SignatureCapture entry.
	 */
	public static final String PRODESC_1000_LD = "Ingenico eN-Touch 1000 LineDisplay";
	public static final String PRODESC_1000_MSR = "Ingenico eN-Touch 1000 MSR";
	public static final String PRODESC_1000_PINP = "Ingenico eN-Touch 1000 PINPad";
	public static final String PRODESC_1000_SIG = "Ingenico eN-Touch 1000 SignatureCapture";
	public static final String PRODESC_6770_FORM = "Ingenico 6770 Form";
	public static final String PRODESC_6770_LD = "Ingenico 6770 LineDisplay";
	public static final String PRODESC_6770_MSR = "Ingenico 6770 MSR";
	public static final String PRODESC_6770_PINP = "Ingenico 6770 PINPad";
	public static final String PRODESC_6770_SIG = "Ingenico 6770 SignatureCapture";
	public static final String PRODESC_6780_FORM = "Ingenico 6780 Form";
	public static final String PRODESC_6780_LD = "Ingenico 6780 LineDisplay";
	public static final String PRODESC_6780_MSR = "Ingenico 6780 MSR";
	public static final String PRODESC_6780_PINP = "Ingenico 6780 PINPad";
	public static final String PRODESC_6780_SIG = "Ingenico 6780 SignatureCapture";
	public static final String PRODESC_6580_FORM = "Ingenico 6580 Form";
	public static final String PRODESC_6580_LD = "Ingenico 6580 LineDisplay";
	public static final String PRODESC_6580_MSR = "Ingenico 6580 MSR";
	public static final String PRODESC_6580_PINP = "Ingenico 6580 PINPad";
	public static final String PRODESC_6580_SIG = "Ingenico 6580 SignatureCapture";
	public static final String PRODESC_6550_FORM = "Ingenico 6550 Form";
	public static final String PRODESC_6550_LD = "Ingenico 6550 LineDisplay";
	public static final String PRODESC_6550_MSR = "Ingenico 6550 MSR";
	public static final String PRODESC_6550_PINP = "Ingenico 6550 PINPad";
	public static final String PRODESC_6550_SIG = "Ingenico 6550 SignatureCapture";
	public static final String PRODESC_6510_FORM = "Ingenico 6510 Form";
	public static final String PRODESC_6510_LD = "Ingenico 6510 LineDisplay";
	public static final String PRODESC_6510_MSR = "Ingenico 6510 MSR";
	public static final String PRODESC_6510_PINP = "Ingenico 6510 PINPad";
	public static final String PRODESC_3070_FORM = "Ingenico 3070 Form";
	public static final String PRODESC_3070_LD = "Ingenico 3070 LineDisplay";
	public static final String PRODESC_3070_MSR = "Ingenico 3070 MSR";
	public static final String PRODESC_3070_PINP = "Ingenico 3070 PINPad";
	
	/** forms file and tag for config file for XML Form parser **/
	public static final String FORMLISTFILE="forms";
	public static final String FORM_PATH="ConfigPath";
	
    /** Smart Card Authentication Scanner Direct I/O command related **/
      public static final int DIO_SMC_CMD = 103;
      /**
       * DIO_SMC_CMD is the command code and the others are status values; SYSERR and NODATA are
       * written in hex and equal 248 and 240.
       */
      public static final int DIO_SMC_SUCCESS = 0;
      public static final int DIO_SMC_INSERTED = 5;
      public static final int DIO_SMC_REMOVED = 6;
      public static final int DIO_SMC_SSACLOSED = 7;
      public static final int DIO_SMC_SYSERR = 0xF8;
      public static final int DIO_SMC_NODATA = 0xF0;

	/** EMV Direct I/O commands **/
	public static final int POLL=0,START=1,CALLBACK=2,CALLBACK2=3,STOP=4;
	/**
	 * The codes 0 to 10 line up with the CMDS_DIRECTIO labels. For example, CMDS_DIRECTIO[GONLINE]
	 * is "Go Online" and CMDS_DIRECTIO[RELSSA] is "Rel SSA".
	 */
	public static final int SELAPP=5,SELANG=6,GONLINE=7,GETAMT = 8,GETPREAMT = 9;
	public static final int RELSSA = 10;
	
	/** EMV sub commands **/
	public static final int EMV_S_START = 2;
	/**
	 * These values lead their EMV_M_ arrays below. EMV_M_STOP and EMV_M_RELSSA instead begin with
	 * the literals 0x11 and 0x09, which have no named constant here.
	 */
	public static final int EMV_S_SELANG = 5; 
	public static final int EMV_S_CALLBACK = 18;
	public static final int EMV_S_SELAPP = 3;
	public static final int EMV_S_GETAMT = 6;
	public static final int EMV_S_RELPREVAMT = 10;
	public static final int EMV_S_GOONLINE = 14;
	
	public static final int EMV_R_UNDEF = -1;
	/**
	 * EMV_R_APPSEL equals EMV_R_OK (1), so a result of 1 alone cannot tell them apart.
	 */
	public static final int EMV_R_APPSEL = 1;
	
/************************************************************************	
**	EMV Results of EntryPoint Level 2 methods (doTransaction and transAmount)
************************************************************************/
	public static final int EMV_R_OK = 1;
	/**
	 * Across these eight results each value from 1 to 8 appears exactly once, though not in
	 * declaration order.
	 */
	public static final int EMV_R_DATAUTH = 4;
	public static final int EMV_R_HLDRVER = 5;
	public static final int EMV_R_TRNSVAL = 6;
	public static final int EMV_R_TRNSCOMP = 8;
	public static final int EMV_R_ACTANAL = 7;
	public static final int EMV_R_APPROV = 2;
	public static final int EMV_R_DECLINE = 3;

	/** Direct I/O command message **/
	public static final String[] CMDS_DIRECTIO = {"EMV Poll","EMV Start","Callback1","Callback2",
												  "EMV Stop","EMV Sel App","EMV Sel Lang","Go Online",
												  "Get Amt","Get PrevAmt","Rel SSA"};

	/** EntryPoint method definitions **/
	
	public static final int[] EMV_M_START 
					= {EMV_S_START,-1,0x0B,0x0,
					(byte)0xFF,(byte)0x9F,0x39,0,0x1,
					0x05,(byte)0xFF,0x04,0x0,
					0x01,0x0,};
						
	/**
	 * In every EMV_M_ array the third element equals the number of elements after the first four.
	 * EMV_M_START has 0x0B with eleven, this array has 0x02 with two, and EMV_M_CALLBACK has 0x00
	 * with none. Adding or removing values without updating it breaks that pattern.
	 */
	public static final int[] EMV_M_SELANG
					= {EMV_S_SELANG,0x1,0x02,0x0,
					0x65,0x6E};
					
	public static final int[] EMV_M_CALLBACK
					= {EMV_S_CALLBACK,0x1,0x00,0x00};

	/**
	 * These are int arrays, so each (byte) cast sign-extends: (byte)0x9F is stored as -97 and
	 * (byte)0xFF in EMV_M_START as -1, not 159 and 255.
	 */
	public static final int[] EMV_M_CALLBACK_ 
					= {EMV_S_CALLBACK,0x1,0x08,0x00,
					(byte)0x9F,0x41,0x00,0x04,
					0x00,0x00,0x00,0x01};

	public static final int[] EMV_M_SELAPP	
					= {EMV_S_SELAPP,0x1,0x07,0x00,
					(byte)0xA0,0x00,0x00,0x00,
					0x03,0x10,0x10};

	public static final int[] EMV_M_STOP 
					= {0x11,0x1,0x00,0x00};

	public static final int[] EMV_M_GETAMT
					= {EMV_S_GETAMT,0x1,0x0B,0x00,
					0x04,0x00,0x38,0x37,
					0x39,0x35,0x03,0x00,
					0x00,0x00,0x00};
					
	/**
	 * The trailing comma after 0x31 is legal Java and adds no element, so this array has ten
	 * entries; EMV_M_START's trailing comma works the same way.
	 */
	public static final int[] EMV_M_GOONLINE 
					= {EMV_S_GOONLINE,0x2,0x06,0x00,
					(byte)0x8A,0x00,0x02,0x00,
					0x59,0x31,};						
						  							
	/**
	 * This array leads with EMV_S_RELPREVAMT (10), while the Direct I/O code for the same step is
	 * GETPREAMT (9).
	 */
	public static final int[] EMV_M_GETPREVAMT 	
					= {EMV_S_RELPREVAMT,0x1,0x02,0x00,
					0x00,0x00};

	/**
	 * Like EMV_M_STOP, this array is only four elements long, with a zero third element.
	 */
	public static final int[] EMV_M_RELSSA 	
					= {0x09,0x1,0x0,0x0};


} // End of Interface
