/*
 * Holds the settings of one PIN entry field as plain mutable state: where its prompt and edit area
 * sit, their colours, key count limits, timeouts, echo character, font, cursor and key selection.
 * Each setter stores its argument unchanged, with no range check, and each getter returns the
 * stored value, so callers may set fields in any order. toString flattens every field into one
 * bracketed record that ends with the newline constant taken from IcgConst. Being Serializable,
 * the whole set can be written or sent as one object.
 */
package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * This class represents properties for PinEntry attributes.
 * 
 */
public class PinEntryElement 
implements Serializable, 
IcgConst{
	/**
	 * init assigns nothing, so every field starts at its Java default: 0 for the ints, false for
	 * the flags, the NUL character for echo and null for both prompt strings.
	 */
	public PinEntryElement() {
		init();
	}
	
	private void init() {
	}
	
	private int		id;
	private int		promptX;
	private int		promptY;
	private int		promptfg;
	private int		promptbg;
	private int		editX;
	private int		editY;
	private int		editfg;
	private int		editbg;
	private int     len;
	private char    echo;
	private String	prompt;	
	private String	promptmac;
	/**
	 * setMinkey and setMaxkey accept any pair of values; nothing in this class keeps minkey at or
	 * below maxkey.
	 */
	private int		minkey;
    private int		maxkey;
    private int		cursortype;
    private int		font;
    private boolean	direction;
    private int		to_1stkey;
    private  int	to_interkey;
    private  int	formattype;
    private boolean	beep;
    private boolean	noenterless;
    private boolean	keytype;
    private  int	keyindex;
	
	public void setEchochar(char	echochar1) {
		echo	=	echochar1;
	}
	/**
	 * Returns the echo character widened to its int code, so an echo of '*' comes back as 42; cast
	 * the result to char to get the character back.
	 */
	public int getEchochar() {
		return echo;
	}
	public void setCursorType(int ct) {
		cursortype	=	ct;
	}
	public int getCursorType() {
		return cursortype;
	}
	public void setFont(int	fnt) {
		font =	fnt;
	}
	public int getFont() {
		return font;
	}	
	public void setMinkey(int	minkey1) {
		minkey	=	minkey1;
	}
	public int getMinkey() {
		return minkey;
	}
	public void setMaxkey(int	maxkey1) {
		maxkey	=	maxkey1;
	}
	public int getMaxkey() {
		return maxkey;
	}
	public void setToFirstkey(int to_1stkey1) {
		to_1stkey	=	to_1stkey1;
	}
	public int getToFirstkey() {
		return to_1stkey;
	}	
	public void setToInterkey(int to_interkey1) {
		to_interkey	=	to_interkey1;
	}
	public int getToInterkey() {
		return to_interkey;
	}
	public void setFormattype(int formattype1) {
		formattype	=	formattype1;
	}
	public int getFormattype() {
		return formattype;
	}	
	public void setDirection(boolean direction1) {
		direction	=	direction1;
	}
	public boolean getDirection() {
		return direction;
	}	
	public void setBeep(boolean beep1) {
		beep	=	beep1;
	}
	public boolean getBeep() {
		return beep;
	}	
	public void setNoenterless(boolean	noenterless1) {
		noenterless	=	noenterless1;
	}
	public boolean getNoenterless() {
		return noenterless;
	}
	public void setKeytype(boolean keytype1) {
		keytype	=	keytype1;
	}
	public boolean getKeytype() {
		return keytype;
	}	
	public void setKeyindex(int keyindex1) {
		keyindex	=	keyindex1;
	}
	public int getKeyindex() {
		return keyindex;
	}
	public void setPromptX(int promptx) {
		promptX	=	promptx;
	}
	public int  getPromptX() {
		return promptX;
	}
	public void setPromptY(int prompty) {
		promptY	=	prompty;
	}
	public int   getPromptY() {
		return promptY;
	}
	public void setEditX(int editx) {
		editX	=	editx;
	}
	public int   getEditX() {
		return editX;
	}
	public void setEditY(int edity) {
		editY	=	edity;
	}
	public int   getEditY() {
		return editY;
	}
	public void setPromptfgColor(int promptfgcolor) {
		promptfg	=	promptfgcolor;
	}
	public int getPromptfgColor() {
		return promptfg;
	}
	public void setPromptbgColor(int promptbgcolor) {
		promptbg	=	promptbgcolor;
	}
	public int	getPromptbgColor() {
		return promptbg;
	}
	public void setEditfgColor(int editfgcolor) {
		editfg	=	editfgcolor;
	}
	public int getEditfgColor() {
		return editfg;
	}
	public void setEditbgColor(int editbgcolor) {
		editbg	=	editbgcolor;
	}
	public int getEditbgColor() {
		return editbg;
	}
	/**
	 * len is stored on its own and is not derived from minkey, maxkey or the prompt text.
	 */
	public void setLength(int	length) {
		len	=	length;
	}
	public int getLength() {
		return len;
	}
	public void setPrompt(String	promptstr) {
		prompt	=	promptstr;
	} 
	public String getPrompt() {
		return prompt;
	}
	/**
	 * promptmac is kept apart from prompt; toString prints both, and a prompt that was never set
	 * prints as "null".
	 */
	public void setPromptMac(String	promptstrmac) {
		promptmac	=	promptstrmac;
	} 
	public String getPromptMac() {
		return promptmac;
	}
	
	public String toString() {
		// Fields are appended in a fixed order that differs from the declaration order: positions,
		// then colours, then key limits, timeouts and flags, with prompt last.
		StringBuffer	sb = new StringBuffer();
		sb.append("PinEntry->");
		sb.append("[promptx:"+promptX+"]");
		sb.append("[prompty:"+promptY+"]");
		sb.append("[editx:"+editX+"]");
		sb.append("[edity:"+editY+"]");
		sb.append("[promptfgcolor:"+promptfg+"]");
		sb.append("[promptbgcolor:"+promptbg+"]");
		sb.append("[editfgcolor:"+editfg+"]");	
		sb.append("[editbgcolor:"+editbg+"]");
		sb.append("[minkey:"+minkey+"]");
		sb.append("[maxkey:"+maxkey+"]");	
		sb.append("[cursortype:"+cursortype+"]");
		sb.append("[font:"+font+"]");	
		// The four flags in this record print "0" for true and "1" for false, so
		// setDirection(true) gives "[direction:0]"; beep, keytype and noenterless use the same
		// mapping, which is the reverse of the 1-for-true mapping in the other element classes
		// here.
		sb.append("[direction:");
		sb.append(direction ? "0" : "1");
		sb.append("]");		
		sb.append("[firstkeytimeout:"+to_1stkey+"]");
		sb.append("[interkeytimeout:"+to_interkey+"]");	
		sb.append("[promptmac:"+promptmac+"]");
		sb.append("[beep:");
		sb.append(beep ? "0" : "1");
		sb.append("]");		
		sb.append("[formattype:"+formattype+"]");	
		sb.append("[keytype:");
		sb.append(keytype ? "0" : "1");
		sb.append("]");		
		sb.append("[keyindex:"+keyindex+"]");	
		sb.append("[noenterless:");
		sb.append(noenterless ? "0" : "1");
		sb.append("]");			
		// echo is appended as a character rather than as a number, so an unset echo writes a NUL
		// character into the record.
		sb.append("[echochar:"+echo+"]");
		sb.append("[id:"+id+"]");
		sb.append("[len:"+len+"]");	
		sb.append("[prompt:"+prompt+"]");
		sb.append(newline);
		return sb.toString();
	}
}
